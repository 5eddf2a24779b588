/*
 * Uploads a local video file with the Alibaba VOD upload SDK and reports the outcome to a JS
 * callback as a map holding a "success" boolean. startUpLoadVideo checks that the file exists,
 * then getAuthAndAddress fetches an upload auth and address from the backend. A zero status hands
 * that result to initUploader, which registers the SDK callbacks before the file is queued and
 * started. When the upload starts, the callbacks give the SDK the pre-result's auth and address;
 * when the token expires, they refresh the auth through freshUploadFileInfo; on success, they
 * notify the backend through uploadFileComplete. The pre-result captured by the callback object is
 * the state shared by these steps.
 */
package com.evvodex.wkz.viewModel

import android.content.Context

import com.alibaba.sdk.android.vod.upload.VODUploadCallback
import com.alibaba.sdk.android.vod.upload.VODUploadClient
import com.alibaba.sdk.android.vod.upload.VODUploadClientImpl
import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo
import com.alibaba.sdk.android.vod.upload.model.VodInfo
import com.evvodex.wkz.model.FreshUploadFileInfoResult
import com.evvodex.wkz.model.UpVideoPreResult
import com.evvodex.wkz.model.apiAbout.createCallBack

import java.io.File

import kotlinx.coroutines.launch

import org.xutils.common.util.LogUtil

class VideoUpLoadViewModel : BaseViewModel() {

   /**
    * Every failure path in this class reports false through here, and only onUploadSucceed reports
    * true; with jsCallback null, nothing is reported.
    */
   private fun callbackStatus(isSuccess:Boolean){
        val map = mapOf("success" to isSuccess)
        jsCallback?.invoke(map)
    }
    fun getAuthAndAddress(
        title: String,
        name: String,
        doResult: (UpVideoPreResult) -> Unit
    ) {
        tryNet({ callbackStatus(false) }) {
            val map = mapOf("newstitle" to title, "fileName" to name, "description" to "")
            val result = tokenApi.getUploadAuthAndAddress(map).createCallBack<UpVideoPreResult>()
            LogUtil.d("upLoad ${result.toString()}")
            // Any status other than 0 counts as failure, so doResult is skipped and the upload
            // never starts.
            if (result.status != 0){//获取授权失败
                callbackStatus(false)
            }else{
                doResult(result)
            }
        }
    }

    fun freshUploadFileInfo(videoId: String, doResult: (FreshUploadFileInfoResult) -> Unit) {
        // A network error or a nonzero status reports failure to JS, as the upload cannot resume.
        tryNet({ callbackStatus(false) }) {
            val result = tokenApi.freshUploadFileInfo(videoId).createCallBack()
            if (result.status != 0) {
                callbackStatus(false)
            } else {
                doResult(result)
            }
        }
    }

    /**
     * The backend's answer is not checked, so this notice does not change what JS is told.
     */
    fun uploadFileComplete(videoId: String) {
        tryNet {
            tokenApi.uploadFileComplete(videoId).createCallBack()
        }
    }

    fun startUpLoadVideo(
        context: Context,
        fileName: String,
        title: String,
        path: String
    ) {
        LogUtil.d("upload  fileName = $fileName  title = $title  path = $path")
        val filePath = if (path.startsWith("file://")) {
            path.replace("file://", "")
        } else path
        val file = File(filePath)
        // A missing file is reported as a failure before any network call or SDK client is made.
        if (!file.exists()) {
            //文件不存在
            callbackStatus(false)
            return
        }
        LogUtil.d("upload ${file.exists()}")
        // Each call builds its own client, so its callbacks stay bound to this upload's own
        // pre-result.
        val client: VODUploadClient = VODUploadClientImpl(context)
        launch {
            getAuthAndAddress(title,fileName){
                // Callbacks are registered before addFile and start, so they are in place when the
                // SDK fires onUploadStarted.
                initUploader(client,it)
                val vodInfo =VodInfo().apply {
                    this.title = title
                }
                client.addFile(filePath,vodInfo)
                client.start()
            }
        }
    }

    internal  fun initUploader(uploader: VODUploadClient,preResult: UpVideoPreResult){
        uploader.init(object :VODUploadCallback(){
            /**
             * 上传成功
             */
            override fun onUploadSucceed(info: UploadFileInfo) {
                LogUtil.d("upload  onsucceed ------------------${info.filePath}")
                //上传完成通知后端
                preResult.data?.videoId?.let {
                    uploadFileComplete(it)
                }
                callbackStatus(true)
            }
            /**
             * 上传失败
             */
            override fun onUploadFailed(info: UploadFileInfo, code: String, message: String) {
                LogUtil.d("upload  onfailed ------------------ ${info.filePath} $code $message")
                callbackStatus(false)
            }
            /**
             * 上传进度
             */
            override fun onUploadProgress(info: UploadFileInfo, uploadedSize: Long, totalSize: Long) {
                LogUtil.d("upload  onProgress ------------------ ${info.filePath} $uploadedSize ${totalSize}" )
            }
            /**
             * VOD Token 超时，重新刷取 VOD Token
             */
            override fun onUploadTokenExpired() {
                super.onUploadTokenExpired()
                LogUtil.d("upload  onUploadTokenExpired ------------------ " )
                // Sends the videoId to freshUploadFileInfo, then resumes with the refreshed
                // uploadAuth it answers.
                preResult?.data?.apply {
                    videoId?.let {
                        // If the refresh answer has no uploadAuth, resumeWithAuth is not called
                        // and nothing is reported.
                        freshUploadFileInfo(it) { fresh ->
                            fresh.data?.uploadAuth?.let { auth ->
                                uploader.resumeWithAuth(auth) //使用上传凭证恢复上传
                            }
                        }
                    }
                }
            }
            /**
             * 网络或外网异常时重试
             */
            override fun onUploadRetry(code: String, message: String) {
                super.onUploadRetry(code, message)
                LogUtil.d("upload  onUploadTokenExpired ------------------ ${code}   ${message}" )
            }
            /**
             * 网络恢复后重试
             */
            override fun onUploadRetryResume() {
                super.onUploadRetryResume()
                LogUtil.d("upload  onUploadRetryResume" )
            }
            /**
             * 上传开始，设置上传凭证和地址
             */
            override fun onUploadStarted(uploadFileInfo: UploadFileInfo) {
                super.onUploadStarted(uploadFileInfo)
                LogUtil.d("upload  onUploadStarted ${uploadFileInfo.toString()}" )
                // apply returns data itself, so the elvis branch below runs only when data is
                // null.
                preResult?.data?.apply {
                    try {
                        // The SDK takes this file's auth and address at this point; a thrown
                        // exception is logged and reported as a failure.
                        uploader.setUploadAuthAndAddress(uploadFileInfo, uploadAuth, uploadAddress)
                    } catch ( e: Exception) {
                        LogUtil.d("upload  ${e?.message}" )
                        callbackStatus(false)
                    }
                }?: let{
                    callbackStatus(false)
                }
            }
        })
    }
}
