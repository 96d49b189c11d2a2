package com.cydelor.ai.image2video

/**
 * Answer of the picture check before a video job: whether the picture passed, why not (reason and
 * errorCode), and the image key the job is then created with.
 */
data class PictureDetectResponse(val c: Int = 0, val d: Data? = null, val m: String? = null) {
    data class Data(
        val checkPass: Boolean = false,
        val reason: String = "",
        val imageKey: String = "",
        val errorCode: Int? = null,
    )
}
