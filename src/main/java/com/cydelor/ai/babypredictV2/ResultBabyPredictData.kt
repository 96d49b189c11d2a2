/*
 * Holds a task's id, status, reason and optional response URLs.
 */
package com.cydelor.ai.babypredictV2

import androidx.annotation.Keep

@Keep
data class ResultBabyPredictData(
    val taskId: String,
    val taskStatus: String,
    val taskReason: String,
    val responseUrls: List<String>?
)
