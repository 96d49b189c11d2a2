/*
 * Receives BabyPredictServer outcomes: task submission and result query, each with separate
 * failure and response handlers.
 */
package com.cydelor.ai.babypredict

import com.cydelor.ai.base.AiTaskCallback
import retrofit2.Response

interface BabyPredictCallback: AiTaskCallback {
    fun onPredictFailure(error: Throwable?)
    fun onPredictResponse(response: Response<AIGCBabyPredictResult>?)

    fun onResultFailure(error: Throwable?)
    fun onResultResponse(response: Response<AIGCBabyPredictResult>?)
}
