/*
 * Retrofit download endpoint: the full URL is passed per call, and @Streaming leaves the raw body
 * unbuffered.
 */
package com.evvodex.wkz.model.apiAbout

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * 公共网络接口
 */
interface CommonApi {


    @Streaming
    @GET
    suspend fun downloadFile(
        @Url url: String
    ): Response<ResponseBody>
}
