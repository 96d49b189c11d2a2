package com.cydelor.ai.base

import com.cydelor.ai.base.BaseModel.UploadImageResponse
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/** The upload every AI cloud service shares: images go up first, the jobs then name their urls. */
interface BaseService {
    @Multipart
    @POST("/algo/v1/aiGenerate-aigc/multipleUpload")
    suspend fun uploadImages(
        @Header("cp") cp: String,
        @Header("version") version: String,
        @Header("platform") platform: String,
        @Header("sign") sign: String,
        @Header("timeStamp") timeStamp: String,
        @Header("userId") userId: String,
        @Query("ifHttps") ifHttps: Boolean,
        @Part files: List<MultipartBody.Part>,
    ): Response<UploadImageResponse>
}
