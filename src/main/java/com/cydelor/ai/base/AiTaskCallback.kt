package com.cydelor.ai.base

import com.cydelor.ai.base.BaseModel.UploadImageResponse
import retrofit2.Response

/** What every AI server reports for the upload it runs for its task. */
interface AiTaskCallback {
    fun uploadFaceImageSuccess(response: Response<UploadImageResponse>?)

    fun uploadFaceImageFailure(e: Throwable?)
}
