package com.cydelor.ai.facedriven

import com.cydelor.ai.base.AiFaceRequestParam

/**
 * What [FaceDrivenServer] reports to its task: each request's answer or failure. The server names
 * the answers by request (onRequestSuccess, onResultSuccess ...); they reach the task's handlers.
 */
interface FaceDrivenCallback {
    fun onUploadResponse(response: FaceDrivenResponse<MutableList<String>>)

    fun onUploadFailure(throwable: Throwable)

    fun onSubmitResponse(response: FaceDrivenResponse<JobRequest>)

    fun onRequestFailure(throwable: Throwable)

    fun onResultResponse(response: FaceDrivenResponse<FaceDrivenOutput>)

    fun onResultFailure(throwable: Throwable)

    fun onCancelResponse(response: FaceDrivenResponse<Boolean>)

    fun onCancelFailure(throwable: Throwable)

    fun onRequestPrepared(aiFaceRequestParam: AiFaceRequestParam) {}

    fun onUploadSuccess(response: FaceDrivenResponse<MutableList<String>>) = onUploadResponse(response)

    fun onRequestSuccess(response: FaceDrivenResponse<JobRequest>) = onSubmitResponse(response)

    fun onResultSuccess(response: FaceDrivenResponse<FaceDrivenOutput>) = onResultResponse(response)

    fun onCancelSuccess(response: FaceDrivenResponse<Boolean>) = onCancelResponse(response)
}
