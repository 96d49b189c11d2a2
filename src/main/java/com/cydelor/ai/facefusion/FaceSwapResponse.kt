package com.cydelor.ai.facefusion

/** Answer of a photo face swap: d.resultUrl is the swapped image. */
data class FaceSwapResponse(val c: Int = 0, val d: Data? = null, val m: String? = null) {
    data class Data(val resultUrl: String = "")
}
