package com.cydelor.edit.filter.service;

import mk.GET;
import mk.Query;
import mk.Streaming;
import mk.Url;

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
