/*
 * Declares the Retrofit endpoints this module calls: user reporting and pre-billing, paged
 * resource lists, per-app resource and template lookups, the AI lab list, raw streamed downloads,
 * and creating and polling stitching tasks. Each method returns a Retrofit Call that the caller
 * runs. Typed results come back as NetWorkResult, ResourceRepo or ToolsResponse, while
 * ResponseBody results are left for the caller to read.
 */
package com.cydelor.base.net

import com.lanrovo.trafficsource.net.NetWorkResult
import com.cydelor.base.bean.ResourceRepo
import com.cydelor.base.bean.StitchingData
import com.cydelor.base.bean.ToolsResponse
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Streaming
import retrofit2.http.Url

interface ServerApi {
    /**
     * Paths that start with a slash resolve from the host root and drop any path in the base URL.
     * The relative common/ paths below are appended to the base URL instead.
     */
    @POST("/billing/property/userReport")
    fun syncUserInfo(
        @QueryMap queries: Map<String, String>,
        @Body json: RequestBody
    ): Call<NetWorkResult<Any>>

    // 付费流程接口
    // 获取预下单记录
    @Headers("Content-Type: application/json")
    @POST("/billing/pre/general")
    fun preBilling(
        @Header("userid") userId: String,
        @Header("cp") cp: String,
        @Header("version") version: String,
        @Header("platform") platform: String,
        @Body body: RequestBody
    ): Call<NetWorkResult<Any>>

    /**
     * Each argument becomes one query parameter, and ifHttps is sent as its text form, true or
     * false.
     */
    @GET("/storyart/ncrnau/beat/getResourceList")
    fun getResourceList(
        @Query("ver") ver: Int,
        @Query("pkg") pkg: String,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
        @Query("st") st: Int,
        @Query("rt") rt: Int,
        @Query("lang") lang: String,
        @Query("cc") cc: String,
        @Query("resolution") resolution: String,
        @Query("model") model: String,
        @Query("osVersion") osVersion: String,
        @Query("appVersion") appVersion: String,
        @Query("memSize") memSize: Int,
        @Query("platform") platform: Int,
        @Query("ifWise") ifWise: String,
        @Query("ifHttps") ifHttps: Boolean
    ): Call<ResourceRepo>

    /**
     * Same endpoint as getResourceList, but it sends packageLevel in place of the device and app
     * fields.
     */
    @GET("/storyart/ncrnau/beat/getResourceList")
    fun getResourceListByLevel(
        @Query("ver") ver: Int,
        @Query("pkg") pkg: String,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
        @Query("st") st: Int,
        @Query("rt") rt: Int,
        @Query("lang") lang: String,
        @Query("cc") cc: String,
        @Query("packageLevel") packageLevel: Int,
        @Query("ifWise") ifWise: String,
        @Query("ifHttps") ifHttps: Boolean
    ): Call<ResourceRepo>

    /**
     * appName is substituted into the path, and every defaultMap entry is appended as a query
     * parameter. The body is returned unparsed.
     */
    @GET("common/{appName}/resource")
    fun getResource(
        @Path("appName") appName: String,
        @QueryMap defaultMap: Map<String, String>
    ): Call<ResponseBody>

    @GET("common/{appName}/getStyleTemplates")
    fun getStyleTemplates(
        @Path("appName") appName: String,
        @QueryMap defaultMap: Map<String, String>
    ): Call<ResponseBody>

    @GET("common/{appName}/resourceNew")
    fun getResourceNew(
        @Path("appName") appName: String,
        @QueryMap defaultMap: Map<String, String>
    ): Call<ResponseBody>

    /**
     * Parsed straight into ToolsResponse rather than a NetWorkResult wrapper.
     */
    @GET("common/aiGenerator/getAILab")
    fun getAiLab(
        @QueryMap defaultMap: Map<String, String>
    ): Call<ToolsResponse>

    @Streaming
    @GET
    fun fetchUrl(@Url url: String): Call<ResponseBody>

    /**
     * Like fetchUrl, with ifWise added as a query parameter.
     */
    @Streaming
    @GET
    fun fetchUrlWithWise(
        @Url url: String,
        @Query("ifWise") ifWise: String
    ): Call<ResponseBody>

    /**
     * The query values are appended to whatever query string the given URL already has.
     */
    @Streaming
    @GET
    fun fetchUrlWithParams(
        @Url url: String,
        @Query("ifWise") ifWise: String,
        @Query("version") version: String,
        @Query("api") api: String,
        @Query("model") model: String,
    ): Call<ResponseBody>

    /**
     * 创建合照任务
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/aigc/stitchImage/createTask")
    fun createStitchingTask(
        @HeaderMap headers: Map<String, @JvmSuppressWildcards Any>,
        @Body params: RequestBody,
    ): Call<NetWorkResult<StitchingData>>

    /**
     * 查询合照任务信息
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/aigc/stitchImage/queryTask")
    fun queryStitchingTask(
        @HeaderMap headers: Map<String, @JvmSuppressWildcards Any>,
        @Body params: RequestBody,
    ): Call<NetWorkResult<StitchingData>>
}
