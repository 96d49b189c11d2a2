/*
 * Declares the Retrofit endpoints for the face-fusion backend as suspend functions that return raw
 * Retrofit Response objects, so callers must check status codes and nullable bodies themselves.
 * Most calls send cp and platform as query parameters. A job is started first, and the jobId from
 * its result is then used to poll, redo or cancel it. Images go up as multipart parts, and
 * faceSwap alone sends a JSON body with cp, platform and version as headers.
 */
package com.cydelor.ai.facefusion

import com.cydelor.ai.base.BaseModel
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface FaceFusionApi {
    /**
     * 提交换脸请求
     */
    @POST("/style/v1/videoFaceFusion")
    suspend fun startFaceFusion(
        @Query("cp") cp: String?,
        @Query("platform") platform: Int,
        @Query("projectId") projectId: String?,
        @Query("modelId") modelId: String?,
        @Query("templateId") templateId: String?,
        @Query("imageUrls") imageUrls: List<String>?,
        @Query("level") level: Int,
    ): Response<FaceFusionResponse?>

    /**
     * 查询换脸结果
     */
    @POST("/style/v1/queryVideoFaceFusion")
    suspend fun queryFaceFusion(
        @Query("cp") cp: String?,
        @Query("platform") platform: Int,
        @Query("jobId") jobId: String?,
    ): Response<FaceFusionResult?>

    /**
     * 上传人脸图片
     */
    @Multipart
    @POST("/file/style/multipleUpload")
    suspend fun uploadImages(
        @Query("cp") cp: String?,
        @Query("platform") platform: Int,
        @Part images: List<MultipartBody.Part?>?,
    ): Response<BaseModel.UploadImageResponse?>

    /**
     * 重新提交换脸请求
     */
    @POST("/style/v1/redoVideoFaceFusion")
    suspend fun redoFaceFusion(
        @Query("cp") cp: String?,
        @Query("platform") platform: Int,
        @Query("jobId") jobId: String?,
    ): Response<FaceFusionResponse?>

    /**
     * 取消换脸请求
     */
    @POST("/style/v1/cancelFaceFusion")
    suspend fun cancelFaceFusion(
        @Query("cp") cp: String?,
        @Query("platform") platform: Int,
        @Query("jobId") jobId: String?,
        @Query("modelId") modelId: String?,
        @Query("projectId") projectId: String?,
    ): Response<CancelResponse?>

    /**
     * The caller must pass params already encoded as JSON to match the fixed Content-Type;
     * platform is an Int that Retrofit sends as its decimal text, e.g. 1 becomes the header value
     * "1".
     */
    @Headers("Content-Type: application/json")
    @POST("/style/v1/face/faceSwap")
    suspend fun faceSwap(
        @Header("version") version: String?,
        @Header("cp") cp: String?,
        @Header("platform") platform: Int,
        @Body params: RequestBody?,
    ): Response<FaceSwapResponse?>
}
