/*
 * Declares the face driving endpoints. Each call suspends and returns the whole Response, so
 * callers see the HTTP status beside the body. Every call also sends cp and platform in the query
 * string. The sign, time and user headers come from the client's interceptor. The image's url from
 * upload feeds enqueue, and its jobId then drives query and cancel.
 */
package com.cydelor.ai.tencent

import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/** The Tencent face driving endpoints of the AI cloud: one image in, a talking-face video out. */
interface FaceDrivenApi {
    /**
     * One multipart file per call; the uploaded image's url comes back in d.
     */
    @Multipart
    @POST("/style/v1/faceDriven/upload")
    suspend fun uploadImage(
        @Query("cp") cp: String,
        @Query("platform") platform: Int,
        @Query("key") key: String,
        @Part file: MultipartBody.Part,
    ): Response<UploadImageResponse>

    /**
     * All job settings go in the query string; the answer holds the jobId to poll and the expected
     * wait.
     */
    @POST("/style/v1/videoFaceDriven")
    suspend fun enqueue(
        @Query("cp") cp: String,
        @Query("platform") platform: Int,
        @Query("projectId") projectId: String,
        @Query("templateId") templateId: String,
        @Query("modelId") modelId: String,
        @Query("imageUrl") imageUrl: String,
        @Query("priority") priority: Int,
        @Query("disableGlobalDriven") disableGlobalDriven: Boolean,
    ): Response<FaceDrivenResponse>

    /**
     * Each poll returns the job's status, a revised wait and, once done, the video url.
     */
    @POST("/style/v1/queryVideoFaceDriven")
    suspend fun queryResult(
        @Query("cp") cp: String,
        @Query("platform") platform: Int,
        @Query("jobId") jobId: String,
    ): Response<FaceDrivenResult>

    /**
     * Needs the projectId and templateId the job was enqueued with, besides its jobId.
     */
    @POST("/style/v1/cancelVideoFaceDriven")
    suspend fun cancelJob(
        @Query("cp") cp: String,
        @Query("platform") platform: Int,
        @Query("jobId") jobId: String,
        @Query("projectId") projectId: String,
        @Query("templateId") templateId: String,
    ): Response<CancelResponse>
}
