/*
 * Static helpers that wrap one file in a single-element list and start a multipart upload through
 * HttpRequest with no text fields. Results reach the caller's listener asynchronously.
 */
package com.evvodex.wkz.weex.http;

import com.evvodex.wkz.weex.http.api.HttpConnectListener;
import com.evvodex.wkz.weex.http.api.HttpRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HttpApi {

    //上传图片
    public static void uploadFile(File file,HttpConnectListener<Object> httpConnectListener){
        List<File> fileList = new ArrayList<>();
        fileList.add(file);
        String url = "https://upload.example/" + "/app/oss/upload/image";
        try {
            HttpRequest httpRequest = new HttpRequest(url,null,fileList);
            httpRequest.executeHttpRequest(httpConnectListener);
        } catch (Exception e) {
            // Exceptions from building or starting the request are only printed, so the listener
            // then gets no callback at all.
            e.printStackTrace();
        }
    }

    public static void uploadOssVideo(File file,HttpConnectListener<Object> httpConnectListener) {
        List<File> fileList = new ArrayList<>();
        fileList.add(file);
        String url = "https://upload.example/" + "/app/oss/upload/video";
        // Unlike uploadFile, any exception from building or starting the request reaches the
        // caller.
        HttpRequest httpRequest = new HttpRequest(url,null,fileList);
        httpRequest.executeHttpRequest(httpConnectListener);
    }

    public static void uploadOssAudio(File file, HttpConnectListener<Object> httpConnectListener) {
        // Delegates to uploadFile, so audio files go to the same upload path as images.
        uploadFile(file,httpConnectListener);
    }
}
