package com.cydelor.ai.photo

import kb.AiPhotoStatus

/**
 * Answer of an AI cloud call: c is the code (200 success), m the message, d the face key
 * job.
 */
data class FaceKeyResultBean(val c: Int = 0, val d: Data? = null, val m: String? = null) {
    /**
     * The job's state and reason; when it succeeded, the face image made from the pictures, the
     * pictures refused (errPic) and the new pictures made for given originals.
     */
    data class Data(
        val status: AiPhotoStatus? = null,
        val reason: String? = null,
        val roopImage: String? = null,
        val errPic: List<ErrPic>? = null,
        val newPic: List<String>? = null,
        val newPicOriginUrls: List<String>? = null,
    )

    data class ErrPic(val originImageUrl: String? = null, val errCode: Int = 0)
}
