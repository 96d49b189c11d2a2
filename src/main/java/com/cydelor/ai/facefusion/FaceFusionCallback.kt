/*
 * Receives the outcome of five face-fusion operations, with one success and one failure method for
 * each. Success handlers get the raw Retrofit Response, possibly null, so HTTP errors and empty
 * bodies must be checked there.
 */
package com.cydelor.ai.facefusion

import com.cydelor.ai.base.BaseModel
import retrofit2.Response

interface FaceFusionCallback {
    fun onFaceFusionSuccess(response: Response<FaceFusionResponse?>?)

    fun onFaceFusionFailure(throwable: Throwable?)

    fun onQuerySuccess(response: Response<FaceFusionResult?>?)

    fun onQueryFailure(throwable: Throwable?)

    fun onUploadSuccess(response: Response<BaseModel.UploadImageResponse?>?)

    fun onUploadFailure(throwable: Throwable?)

    fun onCancelSuccess(response: Response<CancelResponse?>?)

    fun onCancelFailure(throwable: Throwable?)

    fun onFaceSwapSuccess(response: Response<FaceSwapResponse?>?)

    fun onFaceSwapFailure(throwable: Throwable?)
}
