package com.cydelor.ai.inpaint

/**
 * Answer of an inpaint call: c is the code (200 success), m the message, d the masks found, one
 * url and label each.
 */
data class AIGCMaskResult(val c: Int = 0, val d: Data? = null, val m: String? = null) {
    data class Data(val maskUrlList: List<MaskUrl>? = null)
}
