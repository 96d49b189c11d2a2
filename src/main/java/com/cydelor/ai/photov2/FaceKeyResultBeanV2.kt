package com.cydelor.ai.photov2

import kb.AiPhotoStatus

/**
 * Answer of a face key query: c is the code (200 success), m the message, d the job's state and,
 * once it succeeded, the face image (roopImage), its gender and place, and the pictures that failed.
 */
data class FaceKeyResultBeanV2(val c: Int = 0, val d: Data? = null, val m: String? = null) {
    data class Data(
        val status: AiPhotoStatus? = null,
        val reason: String? = null,
        val roopImage: String? = null,
        val gender: String? = null,
        val roopImageName: String? = null,
        val roopImageLocation: List<Int>? = null,
        val errPic: List<ErrPic>? = null,
    )

    /** A picture the face key could not use, by its uploaded url. */
    data class ErrPic(val originImageUrl: String? = null, val errCode: Int = 0)
}
