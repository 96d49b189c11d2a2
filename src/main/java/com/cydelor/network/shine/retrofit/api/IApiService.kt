/*
 * Declares the Retrofit endpoints for GET, DELETE, POST, PUT and download calls. Every method
 * takes its address through @Url, so the Retrofit base URL is only used to resolve relative paths.
 * Each method returns an unexecuted Call; the caller chooses when to run it. Bodies are declared
 * as String, except for the download, which returns the raw ResponseBody.
 */
package com.cydelor.network.shine.retrofit.api

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.QueryMap
import retrofit2.http.Streaming
import retrofit2.http.Url

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

interface IApiService {

    @GET
    fun syncGet(@Url path: String, @HeaderMap headers: Map<String, String>): Call<String>

    @GET
    fun syncGet(@Url path: String,
                @QueryMap params: Map<String, String>,
                @HeaderMap headers: Map<String, String>): Call<String>

    @DELETE
    fun syncDelete(@Url path: String, @HeaderMap headers: Map<String, String>): Call<String>

    @DELETE
    fun syncDelete(@Url path: String,
                   @QueryMap params: Map<String, String>,
                   @HeaderMap headers: Map<String, String>): Call<String>

    /**
     * Sends the parameters as the query string, with no request body.
     */
    @POST
    fun syncPost(@Url path: String,
                 @QueryMap params: Map<String, String>,
                 @HeaderMap headers: Map<String, String>): Call<String>

    @POST
    fun syncPost(@Url path: String,
                 @Body body: RequestBody,
                 @QueryMap params: Map<String, String>,
                 @HeaderMap headers: Map<String, String>): Call<String>

    @Multipart
    @POST
    fun syncPost(@Url path: String,
                 @Part body: List<MultipartBody.Part>,
                 @QueryMap params: Map<String, String>,
                 @HeaderMap headers: Map<String, String>): Call<String>

    @PUT
    fun syncPut(@Url path: String,
                @HeaderMap headers: Map<String, String>): Call<String>

    @PUT
    fun syncPut(@Url path: String,
                @Body body: RequestBody,
                @HeaderMap headers: Map<String, String>): Call<String>

    @Streaming
    @GET
    fun syncDownload(@Url path: String, @HeaderMap headers: Map<String, String>): Call<ResponseBody>

}
