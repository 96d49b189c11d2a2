package com.cydelor.ai.tencent

import retrofit2.Response

/**
 * What [FaceDrivenService] reports to its task. Upload failures arrive as onRequestFailure and
 * enqueue failures as onUploadFailure, the pairing the task's error codes (-2 upload, -3 enqueue)
 * are read by.
 */
interface FaceDrivenCallback {
    fun onUploadSuccess(response: Response<UploadImageResponse>?)

    fun onUploadFailure(t: Throwable?)

    fun onRequestSuccess(response: Response<FaceDrivenResponse>?)

    fun onRequestFailure(t: Throwable?)

    fun onResultSuccess(response: Response<FaceDrivenResult>?)

    fun onJobFailure(t: Throwable?)

    fun onJobUpdate(jobId: String, progress: Float)

    fun onCancelResponse(response: Response<CancelResponse>?)

    fun onCancelFailure(t: Throwable?)
}
