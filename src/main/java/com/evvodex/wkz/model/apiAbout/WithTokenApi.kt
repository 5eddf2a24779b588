/*
 * Retrofit endpoints for music paging, video creation and upload, likes, favorites, image upload
 * and play info. Each returns a Call that the caller must enqueue or execute. Every path begins
 * with a slash, so Retrofit resolves it against the host root of the base URL and drops any path
 * on that base URL.
 */
package com.evvodex.wkz.model.apiAbout

import com.evvodex.wkz.model.FreshUploadFileInfoResult
import com.evvodex.wkz.model.MusicResult
import com.evvodex.wkz.model.OptionResult
import com.evvodex.wkz.model.UpFileResult
import com.evvodex.wkz.model.UpLoadFileCompleteResult
import com.evvodex.wkz.model.UpVideoPreResult
import com.evvodex.wkz.model.VideoInfo
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface WithTokenApi {
    /**
     * The query values are appended as given, with pageNumber and pageSize sent as decimal text.
     */
    @GET("/app/music/page")
    fun getMusics(@Query("musictype") musictype: String, @Query("pageNumber") pageNumber: Int, @Query("pageSize") pageSize: Int):
            Call<MusicResult>

    /**
     * The Retrofit converter serializes the whole map as the request body.
     */
    @POST("/app/video/create")
    fun getUploadAuthAndAddress(@Body param: Map<String, String>): Call<UpVideoPreResult>

    @POST("/app/video/refreshVideoUploadAuth/{videoId}")
    fun freshUploadFileInfo(@Path("videoId") videoId: String): Call<FreshUploadFileInfoResult>

    @GET("/app/video/praise/{cawnewsuid}")
    fun likeVideo(@Path("cawnewsuid") cawnewsuid: String): Call<OptionResult>

    @GET("/app/video/favorite/{cawnewsuid}")
    fun saveVideo(@Path("cawnewsuid") cawnewsuid: String): Call<OptionResult>

    @Multipart
    @POST("/app/oss/upload/image")
    fun uploadImg(@Part part: MultipartBody.Part?):
            Call<UpFileResult>

    @GET("/app/video/uploadcomplete/{videoId}")
    fun uploadFileComplete(@Path("videoId") videoId: String): Call<UpLoadFileCompleteResult>

    @GET("/app/vod/GetPlayInfo/{videoId}")
    fun getVideoInfo(@Path("videoId") videoId: String): Call<VideoInfo>
}
