package com.cydelor.ai.inpaintcleaner

import com.cydelor.ai.base.BaseModel.UploadImageResponse
import retrofit2.Response

/**
 * What [InpaintCleanerServer] reports to its task: the upload (under the names the base server
 * reports it by), and the answer of the inpaint cleaner job, which comes back done.
 */
interface AiTaskCallback : com.cydelor.ai.base.AiTaskCallback {
    fun onUploadResponse(response: Response<UploadImageResponse>?)

    /** A failed upload or job request. */
    fun onRequestFailure(e: Throwable)

    fun onAigcResult(response: Response<InpaintCleanerResult>?)

    fun onAigcResultFailure(e: Throwable?)

    fun onJobUpdate(jobId: String, progress: Float)

    /** Ends the task's run: the server stops reporting to it. */
    fun reset()

    override fun uploadFaceImageSuccess(response: Response<UploadImageResponse>?) = onUploadResponse(response)

    override fun uploadFaceImageFailure(e: Throwable?) = onRequestFailure(e ?: IllegalStateException("upload failed"))
}
