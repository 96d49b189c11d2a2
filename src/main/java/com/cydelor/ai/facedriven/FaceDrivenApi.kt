/*
 * Retrofit declarations of the face driving calls, all POST under /faceDriven/v1 and suspending,
 * with each answer wrapped in FaceDrivenResponse. Files go up as multipart parts. Create returns a
 * JobRequest whose id the redo, query and cancel calls take back, and query returns the job's
 * FaceDrivenOutput.
 */
package com.cydelor.ai.facedriven

import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/** The face driving (animated face) endpoints of the AI cloud. */
interface FaceDrivenApi {
    @Multipart
    @POST("/faceDriven/v1/multipleUpload")
    suspend fun uploadFiles(
        @Query("token") token: Boolean,
        @Part files: List<MultipartBody.Part>,
    ): FaceDrivenResponse<MutableList<String>>

    @POST("/faceDriven/v1/create")
    suspend fun requestFaceDriven(@Body request: FaceDrivenTaskRequest): FaceDrivenResponse<JobRequest>

    @POST("/faceDriven/v1/redo")
    suspend fun redoFaceDriven(@Body request: JobRequest): FaceDrivenResponse<JobRequest>

    @POST("/faceDriven/v1/query")
    suspend fun requestFaceDrivenResult(@Body request: JobRequest): FaceDrivenResponse<FaceDrivenOutput>

    @POST("/faceDriven/v1/cancel")
    suspend fun cancelJob(@Body request: JobRequest): FaceDrivenResponse<Boolean>
}
