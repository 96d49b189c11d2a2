/*
 * Holds a finished video's size, frame count, frame rate, download URL, MD5 and duration.
 */
package com.cydelor.ai.facefusion

import androidx.annotation.Keep

@Keep
data class ResultOutput(
    val width: Int,
    val frame: Int,
    val fps: Double,
    val videoUrl: String,
    val videoMD5: String,
    val height: Int,
    val durationInSec: String,
)
