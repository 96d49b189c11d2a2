package com.cydelor.ai.aigc

import com.cydelor.ai.base.AiTaskCallback
import retrofit2.Response

/** Answers of the AIGC (style image) server: create, query, cancel. */
interface AIGCCallback : AiTaskCallback {
    fun requestAIGCSuccess(response: Response<AIGCResult>?)

    fun requestAIGCFailure(e: Throwable?)

    fun getAIGCResultSuccess(response: Response<AIGCResult>?)

    fun getAIGCResultFailure(t: Throwable?)

    fun cancelAIGCSuccess(response: Response<CancelResponse>?)

    fun cancelAIGCFailure(e: Throwable?)
}
