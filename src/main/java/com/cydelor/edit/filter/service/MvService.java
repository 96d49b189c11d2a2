/*
 * Retrofit endpoints that stream a file from an absolute URL with an "ifWise" flag; the device
 * variant adds version, api level and model query parameters.
 */
package com.cydelor.edit.filter.service;

import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import okhttp3.ResponseBody;

import retrofit2.Call;

public interface MvService {
    @Streaming
    @GET
    Call<ResponseBody> fetchFile(@Url String url, @Query("ifWise") String wiseAppTag);

    @Streaming
    @GET
    Call<ResponseBody> fetchFileWithDevice(@Url String url, @Query("ifWise") String wiseAppTag, @Query("version") String version, @Query("api") String api, @Query("model") String model);
}
