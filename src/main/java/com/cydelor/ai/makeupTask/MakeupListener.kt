package com.cydelor.ai.makeupTask

import com.cydelor.ai.aigc.AIGCCallback
import com.cydelor.ai.aigc.AIGCResult
import com.cydelor.ai.aigc.CancelResponse
import com.cydelor.ai.base.BaseModel.UploadImageResponse
import retrofit2.Response

/**
 * What [MakeupServer] reports to the makeup tasks: the picture check, and the AIGC server's answers
 * handed on under the names the makeup pre-task handles them by.
 */
interface MakeupListener : AIGCCallback {
    fun onDetectResponse(response: Response<PictureDetectResponse>) = onPictureDetectResponse(response)

    fun onPictureDetectResponse(response: Response<PictureDetectResponse>) = onDetectSuccess(response)

    fun onDetectSuccess(response: Response<PictureDetectResponse>?) {}

    fun onDetectFailure(t: Throwable?) = onFailure(t ?: IllegalStateException("detect failed"))

    fun onFailure(e: Throwable) {}

    fun onUploadImageSuccess(response: Response<UploadImageResponse>?) {}

    fun onUploadImageError(e: Throwable?) {}

    fun onAIGCResponse(response: Response<AIGCResult>?) {}

    fun onAIGCCompleted(response: Response<AIGCResult>?) {}

    fun onAIGCError(e: Throwable?) {}

    fun onCancel() {}

    fun onCancelSuccess(response: Response<CancelResponse>?) {}

    fun onDownloadError(e: Throwable?) {}

    /** A failed call: reported as an error of the task. */
    fun onError(e: Throwable?) {}

    fun reportProgress(jobId: String, progress: Float) {}

    /** Ends the task's run: the server stops reporting to it. */
    fun reset() {}

    override fun onUploadImageResponse(result: Response<UploadImageResponse>?) = onUploadImageSuccess(result)

    override fun onUploadImageFailure(t: Throwable?) = onError(t)

    override fun onEnqueueResponse(result: Response<AIGCResult>?) = onAIGCResponse(result)

    override fun onEnqueueFailure(t: Throwable?) = onAIGCError(t)

    override fun onQueryResult(result: Response<AIGCResult>?) = onAIGCCompleted(result)

    override fun onQueryFailure(t: Throwable?) = onAIGCError(t)

    override fun onCancelResponse(result: Response<CancelResponse>?) = onCancelSuccess(result)

    override fun onCancelFailure(t: Throwable?) = onError(t)
}
