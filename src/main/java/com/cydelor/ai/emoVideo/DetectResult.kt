package com.cydelor.ai.emoVideo

/** One checked picture of an emo video job, with its source, compressed copy and uploaded url. */
data class DetectResult(
    val datum: PictureDetectResponse.Datum,
    val srcPath: String,
    val compressedPath: String,
    val url: String,
)
