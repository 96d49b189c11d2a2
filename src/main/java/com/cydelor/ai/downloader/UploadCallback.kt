/*
 * Receives upload outcomes: one method per upload kind for server replies, and a shared one for
 * thrown errors.
 */
package com.cydelor.ai.downloader

import com.cydelor.ai.base.BaseModel.UploadImageResponse
import com.cydelor.ai.base.BaseModel.UploadVideoResponse
import retrofit2.Response

interface UploadCallback {
    fun onImageUploaded(result: Response<UploadImageResponse>?)
    fun onVideoUploaded(result: Response<UploadVideoResponse>?)
    fun onFailure(throwable: Throwable?)
}
