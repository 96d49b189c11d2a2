package com.cydelor.ai.makeupTask

/** The makeup picture check of a photo, with its source, compressed copy and uploaded url. */
data class DetectResult(
    val data: PictureDetectResponse.Data,
    val srcPath: String,
    val compressedPath: String,
    val url: String,
)
