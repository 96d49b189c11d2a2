package com.cydelor.ai.photo

import com.cydelor.ai.base.AiTaskCallback
import retrofit2.Response

/**
 * Result callbacks from AiPhotoServer, passed to it through setListener. Success methods receive
 * the raw Retrofit response, which implementations must handle as null or with a null body.
 * Failure methods receive the thrown error, possibly null. Each does nothing unless the task
 * overrides it.
 */
interface AiPhotoCallback: AiTaskCallback {
    fun onFaceKeyTaskSuccess(response: Response<FaceKeyTaskBean>?) {}

    fun onFaceKeyResultSuccess(response: Response<FaceKeyResultBean?>?) {}

    fun onFaceKeyFailure(throwable: Throwable?) {}

    fun onCustomModelSuccess(response: Response<CustomModelResponse>?) {}

    fun onCustomModelStatus(response: Response<CustomModelResponse>?) {}

    fun onCustomModelFailure(throwable: Throwable?) {}

    fun onPictureDetectTask(response: Response<com.cydelor.ai.makeupTask.PictureDetectResponse>?) {}

    fun onPictureDetectFailure(throwable: Throwable?) {}

    fun onPictureDetectSuccess(response: Response<PictureDetectResponse>?) {}

    fun onFaceDetectFailure(throwable: Throwable?) {}

    fun onStringResponse(response: Response<StringResponse>?) {}

    fun onStringFailure(throwable: Throwable?) {}

    fun onAiPhotoResultReceived(response: Response<AiPhotoResult>?) {}

    fun onAiPhotoResultConfirmed(response: Response<AiPhotoResult>?) {}

    fun onAiPhotoResultFailure(throwable: Throwable?) {}

    fun onRequestAiPhotoSuccess(response: Response<CreateModelResult>?) {}

    fun onRequestAiPhotoFailure(throwable: Throwable?) {}

    fun onGetAiPhotoResultSuccess(response: Response<CreateModelResultList>?) {}

    fun onCreateModelFailure(throwable: Throwable?) {}

    fun onCreateModelListFailure(throwable: Throwable?) {}

    /**
     * Implementations decide whether a failed poll is rescheduled (onPollRetry) or left stopped
     * (onPollFailure).
     */
    fun onPollRetry(throwable: Throwable?) {}

    fun onPollFailure(throwable: Throwable?) {}

    fun onCancelSuccess(response: Response<CancelResponse>?) {}

    fun onCancelFailure(throwable: Throwable?) {}
}
