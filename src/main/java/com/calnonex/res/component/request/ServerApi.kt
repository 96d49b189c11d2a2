/*
 * Declares the resource server's HTTP calls for Retrofit: a lookup of one resource's URL parsed
 * into the {c, m, d} wrapper, two list queries whose bodies come back raw for the caller to parse,
 * and a streamed file download from a given address. Each method only builds a Call, and nothing
 * is sent until the caller executes or enqueues it.
 */
package com.calnonex.res.component.request

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * The resource server's calls made by ServerRequestManager (paths served by the content server
 * replacement).
 */
interface ServerApi {
    /**
     * The path is relative to the Retrofit instance's base URL. Ints and booleans enter the query
     * string as their text, e.g. ifCdn=true&ab=0. The typed result needs a converter on that
     * instance that can read BaseResponseModel.
     */
    @GET("resource/getResourceUrl")
    fun getResourceUrl(
        @Query("appName") appName: String,
        @Query("cp") cp: String,
        @Query("platform") platform: String,
        @Query("resName") resName: String,
        @Query("resType") resType: Int,
        @Query("ifCdn") ifCdn: Boolean,
        @Query("ab") ab: Int,
        @Query("ifHttps") ifHttps: Boolean
    ): Call<BaseResponseModel<String>?>

    /**
     * Returns the undecoded ResponseBody, so the caller parses it and must close it.
     */
    @GET("resource/getResourceListByTypes")
    fun getResourceListByTypes(
        @Query("appName") appName: String,
        @Query("version") version: String,
        @Query("cp") cp: String,
        @Query("platform") platform: String,
        @Query("country") country: String,
        @Query("ifCdn") ifCdn: Boolean,
        @Query("tran") tran: Int,
        @Query("ab") ab: Int,
        @Query("typeIds") typeIds: String,
        @Query("ifHttps") ifHttps: Boolean
    ): Call<ResponseBody>

    /**
     * Takes the same parameters as the call above, except country and typeIds, and adds resType.
     * The Kotlin name differs from the server path.
     */
    @GET("resource/getCategoryResourceList")
    fun getResourceList(
        @Query("appName") appName: String,
        @Query("version") version: String,
        @Query("cp") cp: String,
        @Query("platform") platform: String,
        @Query("ifCdn") ifCdn: Boolean,
        @Query("tran") tran: Int,
        @Query("ab") ab: Int,
        @Query("resType") resType: Int,
        @Query("ifHttps") ifHttps: Boolean
    ): Call<ResponseBody>

    @Streaming
    @GET
    fun downloadZip(@Url url: String): Call<ResponseBody>
}
