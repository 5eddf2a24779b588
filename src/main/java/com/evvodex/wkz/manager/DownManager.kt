/*
 * Downloads a URL into a given file on the IO dispatcher, streaming the response body to disk and
 * reporting whole-percent progress, the saved path, or failure through optional callbacks. Each
 * callback is posted to the Main dispatcher as a child of the download coroutine, so it runs on
 * the main thread. The returned Job lets callers cancel the transfer.
 */
package com.evvodex.wkz.manager

import com.evvodex.wkz.model.apiAbout.ApiHelper
import com.evvodex.wkz.model.apiAbout.CommonApi
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.xutils.common.util.LogUtil

/**
 * 文件下载
 */
object DownManager {
    /**
     * Built on the first download and reused by every later call.
     */
    private val downApi: CommonApi by lazy { ApiHelper.createDownApi() }

    /**
     * 开始下载
     */
    fun startDownFile(
        url: String, tempFile: File,
        progress: ((progress: Int) -> Unit)? = null,
        complete: ((path: String) -> Unit)? = null,
        error: (() -> Unit)? = null
    ): Job {

        // Runs in GlobalScope, so the download outlives any caller scope unless the returned Job
        // is cancelled.
        return GlobalScope.launch(Dispatchers.IO) {
            // Any exception the inner IOException handler does not catch, such as a failure
            // creating the file, ends up in onFailure and fires error.
            runCatching {

                // Makes sure the download starts from an empty file rather than adding to old
                // content.
                if (tempFile.exists()) {
                    tempFile.delete()
                    tempFile.createNewFile()
                } else {
                    tempFile.createNewFile()
                }
                LogUtil.d("开始下载  url = $url  path = ${tempFile.absolutePath}")
                val response = downApi.downloadFile(url)
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    LogUtil.d("获取body成功  ")
                    var inputStream: InputStream? = null
                    val buf = ByteArray(1024)
                    var len = 0
                    var fos: FileOutputStream? = null
                    try {
                        inputStream = body.byteStream()
                        val total = body.contentLength()
                        fos = FileOutputStream(tempFile)
                        var sum: Long = 0
                        var percent = 0
                        while (inputStream!!.read(buf).also { len = it } != -1) {
                            fos.write(buf, 0, len)
                            sum += len.toLong()
                            // Progress is reported only when the whole percent rises; with a total
                            // of 2048, the first 1024-byte chunk gives 1024*100/2048 = 50, so 50
                            // is posted once.
                            if ((sum * 100 / total).toInt() > percent) {
                                percent = (sum * 100 / total).toInt()
                                // A copy, so the block run later on Main reports the percent
                                // reached here.
                                val reached = percent
                                launch(Dispatchers.Main) {
                                    progress?.invoke(reached)
                                }
                            }
                        }

                        launch(Dispatchers.Main) {
                            complete?.invoke(tempFile.absolutePath)
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                        LogUtil.e("${e.message}")
                        launch(Dispatchers.Main) {
                            error?.invoke()
                        }
                    } finally {
                        // The streams are closed whether copying finished or threw.
                        inputStream?.close()
                        fos?.close()
                    }
                } else {
                    launch(Dispatchers.Main) { error?.invoke() }
                    LogUtil.d("获取body失败  ")
                }
            }.onFailure { e ->
                launch(Dispatchers.Main) { error?.invoke() }
                e.printStackTrace()
            }
        }
    }
}
