package com.cydelor.ai.inpaint

import com.cydelor.ai.base.BaseModel.UploadImageResponse
import retrofit2.Response

/** What [InpaintServer] reports to its task: the upload, then the masks of the inpaint request. */
interface InpaintCallback {
    fun uploadFaceImageSuccess(response: Response<UploadImageResponse>?)

    /** The upload or the request could not be sent. */
    fun requestAIGCFailure(e: Throwable?)

    fun getAIGCResultSuccess(response: Response<AIGCMaskResult>?)

    fun getAIGCResultFailure(e: Throwable?)

    fun finishTask()
}
