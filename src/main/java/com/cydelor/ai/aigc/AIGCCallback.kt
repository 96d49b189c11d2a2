/*
 * Routes the AIGC server's callbacks onto a second set of hook names, all with empty defaults, so
 * an implementer overrides only the hooks it needs. Create, query and cancel answers go through
 * requestAIGC*, getAIGCResult* and cancelAIGC* to onEnqueue*, onQuery* and onCancel*. The upload
 * callbacks of AiTaskCallback go to onUploadImage*. onRequestResponse and onRequestFailure feed
 * back into requestAIGC*, so they also end in onEnqueue* unless one of the middle functions is
 * overridden.
 */
package com.cydelor.ai.aigc

import com.cydelor.ai.base.AiTaskCallback
import com.cydelor.ai.base.BaseModel.UploadImageResponse
import retrofit2.Response

/**
 * Answers of the AIGC (style image) server: create, query, cancel. The AI customize task handles
 * them under the on* names below, the makeup server reports the create under onRequest*.
 */
interface AIGCCallback : AiTaskCallback {
    fun requestAIGCSuccess(response: Response<AIGCResult>?) = onEnqueueResponse(response)

    fun requestAIGCFailure(e: Throwable?) = onEnqueueFailure(e)

    fun getAIGCResultSuccess(response: Response<AIGCResult>?) = onQueryResult(response)

    fun getAIGCResultFailure(t: Throwable?) = onQueryFailure(t)

    fun cancelAIGCSuccess(response: Response<CancelResponse>?) = onCancelResponse(response)

    fun cancelAIGCFailure(e: Throwable?) = onCancelFailure(e)

    override fun uploadFaceImageSuccess(response: Response<UploadImageResponse>?) = onUploadImageResponse(response)

    override fun uploadFaceImageFailure(e: Throwable?) = onUploadImageFailure(e)

    fun onEnqueueResponse(result: Response<AIGCResult>?) {}

    fun onEnqueueFailure(t: Throwable?) {}

    fun onQueryResult(result: Response<AIGCResult>?) {}

    fun onQueryFailure(t: Throwable?) {}

    fun onCancelResponse(result: Response<CancelResponse>?) {}

    fun onCancelFailure(t: Throwable?) {}

    fun onUploadImageResponse(result: Response<UploadImageResponse>?) {}

    fun onUploadImageFailure(t: Throwable?) {}

    fun onRequestResponse(response: Response<AIGCResult>?) = requestAIGCSuccess(response)

    fun onRequestFailure(e: Throwable?) = requestAIGCFailure(e)
}
