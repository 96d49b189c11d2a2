/*
 * Declares the Retrofit endpoints that super resolution work goes through. Create and query take a
 * header map and a raw JSON-like body, and hand back a Call whose NetWorkResult wraps a
 * SuperResolutionInfo, so the caller decides when and on which thread to run them. Upload instead
 * suspends and takes its signing headers one by one.
 */
package com.cydelor.ai.resolution

import com.cydelor.ai.base.BaseModel.UploadImageResponse
import com.lanrovo.trafficsource.net.NetWorkResult
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/** The super resolution calls: upload the image, create the job, then query it by jobId. */
interface Service {
    /**
     * Returns a Call rather than suspending, so nothing is sent until the caller executes or
     * enqueues it.
     */
    @POST("/algo/v1/superResolution/create")
    fun createSuperResolution(
        @HeaderMap headers: Map<String, @JvmSuppressWildcards Any?>,
        @Body body: RequestBody
    ): Call<NetWorkResult<SuperResolutionInfo>>

    /**
     * Polled with the jobId that create returned, using the same header map and body form.
     */
    @POST("/algo/v1/superResolution/query")
    fun querySuperResolution(
        @HeaderMap headers: Map<String, @JvmSuppressWildcards Any?>,
        @Body body: RequestBody
    ): Call<NetWorkResult<SuperResolutionInfo>>

    /**
     * Unlike the two calls above, each header is its own parameter here, ifHttps travels in the
     * query string, and each part carries one file.
     */
    @Multipart
    @POST("/algo/v1/aiGenerate-aigc/multipleUpload")
    suspend fun uploadImage(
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
