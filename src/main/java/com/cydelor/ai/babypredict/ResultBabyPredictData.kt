/*
 * Holds one task's status, reason and possibly null result URLs.
 */
package com.cydelor.ai.babypredict

import androidx.annotation.Keep

@Keep
data class ResultBabyPredictData(
    val taskId: String,
    val taskStatus: String,
    val taskReason: String,
    val responseUrls: List<String?>?
)
