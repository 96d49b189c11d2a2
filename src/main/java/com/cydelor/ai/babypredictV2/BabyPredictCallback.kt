/*
 * Declares paired success and failure hooks for the prediction submission and the result query,
 * each receiving the Retrofit response or the throwable.
 */
package com.cydelor.ai.babypredictV2

import com.cydelor.ai.base.AiTaskCallback
import retrofit2.Response

/**
 * BabyPredict 任务服务端结果回调
 */
interface BabyPredictCallback : AiTaskCallback {
    fun onPredictResponse(response: Response<AIGCBabyPredictResult>)
    fun onPredictFailure(t: Throwable)
    fun onPredictResultResponse(response: Response<AIGCBabyPredictResult>)
    fun onPredictResultFailure(t: Throwable)
}
