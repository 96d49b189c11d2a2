/*
 * Declares the callbacks through which a photo service reports each request's outcome. Each
 * request kind has a success method that takes a nullable Retrofit Response and a failure method
 * that takes a nullable Throwable. It extends AiTaskCallback, so implementers also satisfy that
 * interface; AiPhotoTask implements it and registers itself with the service.
 */
package com.cydelor.ai.photov2

import com.cydelor.ai.base.AiTaskCallback
import com.cydelor.ai.makeupTask.PictureDetectResponse
import com.cydelor.ai.photo.AiPhotoResult
import com.cydelor.ai.photo.CreateModelResult
import com.cydelor.ai.photo.CreateModelResultList
import com.cydelor.ai.photo.FaceKeyTaskBean
import com.cydelor.ai.photo.StringResponse
import retrofit2.Response

interface AiPhotoCallback : AiTaskCallback {
    fun onFaceKeyTaskResponse(response: Response<FaceKeyTaskBean>?)
    fun onFaceKeyTaskFailure(e: Throwable?)
    fun onStringResponse(response: Response<StringResponse>?)
    fun onStringFailure(e: Throwable?)

    fun onAiPhotoResult(response: Response<AiPhotoResult>?)

    fun onAiPhotoResultFailure(e: Throwable?)

    fun onAiPhotoResultFetched(response: Response<AiPhotoResult>?)

    fun onAiPhotoFailure(e: Throwable?)

    fun onQueryFailure(e: Throwable?)

    fun onQueryResult(response: Response<CreateModelResultList>?)

    fun onFaceKeyResultResponse(response: Response<FaceKeyResultBeanV2>?)

    fun onCreateModelResponse(response: Response<CreateModelResult>?)

    fun onFaceKeyResultFailure(e: Throwable?)

    fun onCreateModelFailure(e: Throwable?)

    fun onPhotoDetectFailure(e: Throwable?)

    /**
     * Two PictureDetectResponse types are in use: this one is from the photo package by its full
     * name, while onPictureDetectResponse takes the imported makeupTask type.
     */
    fun onPhotoDetectResponse(response: Response<com.cydelor.ai.photo.PictureDetectResponse>?)

    fun onPictureDetectFailure(e: Throwable?)

    fun onPictureDetectResponse(response: Response<PictureDetectResponse>?)
}
