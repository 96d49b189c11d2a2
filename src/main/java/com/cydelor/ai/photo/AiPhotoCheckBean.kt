package com.cydelor.ai.photo

/** One checked picture of a face key job: its path, uploaded url, the face picture made from it, and whether it passed. */
data class AiPhotoCheckBean(
    val orgPath: String,
    val url: String,
    var successUrl: String,
    var success: Boolean,
    var errorCode: Int = 0,
)
