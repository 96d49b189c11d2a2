package com.cydelor.ai.downloader

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

/** Fetches a result file by its full url. */
interface DownloadApi {
    @Streaming
    @GET
    fun download(@Url url: String): Call<ResponseBody>
}
