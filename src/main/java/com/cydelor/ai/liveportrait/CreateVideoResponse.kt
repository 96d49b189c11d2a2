/*
 * Holds a video task's id, status, reason and result URL, and is kept from code shrinking.
 */
package com.cydelor.ai.liveportrait

import androidx.annotation.Keep

@Keep
data class CreateVideoResponse(
    val taskId: String,
    val taskStatus: String,
    val taskReason: String,
    val videoUrl: String
)
