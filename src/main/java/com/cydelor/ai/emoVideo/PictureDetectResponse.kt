package com.cydelor.ai.emoVideo

/**
 * Answer of the emo video picture check: c is the code (200 success), m the message, d one entry
 * per checked picture.
 */
data class PictureDetectResponse(val c: Int = 0, val d: List<Datum>? = null, val m: String? = null) {
    /**
     * One picture by its index in the request: the face box and the box to cut around it (left, top,
     * right, bottom), the key of the checked image, or the code and message of why it failed.
     */
    data class Datum(
        val index: Int = 0,
        val face_bbox: List<Int>? = null,
        val ext_bbox: List<Int>? = null,
        val imageKey: String? = null,
        val code: Int = 0,
        val message: String? = null,
    )
}
