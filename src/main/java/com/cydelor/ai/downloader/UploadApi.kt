/*
 * Declares the Retrofit endpoints that upload images and videos as multipart POSTs. Both calls
 * carry the same six headers and an ifHttps query flag. Because they are suspend functions
 * returning Response, non-2xx replies come back as responses rather than being thrown; only
 * transport or conversion errors are thrown.
 */
package com.cydelor.ai.downloader

import com.cydelor.ai.base.BaseModel.UploadImageResponse
import com.cydelor.ai.base.BaseModel.UploadVideoResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface UploadApi {
    /**
     * Every part in the list goes out in one request, and the caller sets the part names.
     */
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

    /**
     * Sends a single file part plus a separate form field named fileType, whose body the caller
     * supplies.
     */
    @Multipart
    @POST("/algo/v1/faceFusion/aigc/image2VideoCustomer/upload")
    suspend fun uploadVideo(
        @Header("cp") cp: String,
        @Header("version") version: String,
        @Header("platform") platform: String,
        @Header("sign") sign: String,
        @Header("timeStamp") timeStamp: String,
        @Header("userId") userId: String,
        @Query("ifHttps") ifHttps: Boolean,
        @Part file: MultipartBody.Part,
        @Part("fileType") params: RequestBody
    ): Response<UploadVideoResponse>
}
