package com.cydelor.ai.inpaintcleaner

/**
 * Answer of an inpaint cleaner job: c is the code (200 success), m the message, d the cleaned
 * images.
 */
data class InpaintCleanerResult(val c: Int = 0, val d: Data? = null, val m: String? = null) {
    data class Data(val imageUrls: List<String>? = null)
}
