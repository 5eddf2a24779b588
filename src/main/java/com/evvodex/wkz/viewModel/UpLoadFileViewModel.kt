/*
 * Uploads a list of local image files one at a time and reports the outcome to jsCallback as a
 * map. Each successful upload adds the server's data to a shared list through urls, then recurses
 * to the next position. After the last file, the whole list is sent with result true and then
 * cleared. A missing file, a failed request or a non-zero status sends result false and empties
 * the list.
 */
package com.evvodex.wkz.viewModel

import com.evvodex.wkz.model.FileResultData
import com.evvodex.wkz.model.UpFileResult
import com.evvodex.wkz.model.apiAbout.createCallBack
import com.google.gson.Gson

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.xutils.common.util.LogUtil

class UpLoadFileViewModel : BaseViewModel(), CoroutineScope by MainScope() {


    /**
     * Calling urls with null adds a null entry, and clear then empties the whole shared list.
     */
    private fun callbackFail() {
        val resultMap = Gson().fromJson("{\"result\":false}", Map::class.java)
        jsCallback?.invoke(resultMap)

        urls(null).clear()
    }


    fun uploadImg(filePaths: List<String>, uploadPosition: Int = 0) {


        if (filePaths.isEmpty()) {
            callbackFail()
            return
        }

        var realPath = filePaths[uploadPosition]

        // Everything up to the first "file:" is dropped, so "file:/sdcard/a.png" becomes
        // "/sdcard/a.png".
        if (realPath.contains("file:")) {
            realPath = realPath.substringAfter("file:")
        }

        val file = File(realPath)

        LogUtil.d("uploadImg  exists = ${file.exists()}  ${file.absolutePath}")

        if (file.exists().not()) {
            callbackFail()
            return
        }
        val requestFile = RequestBody.create("image/png".toMediaTypeOrNull(), file)
        val body = MultipartBody.Part.createFormData("image", file.getName(), requestFile)
        tryNet(doFail = {
            callbackFail()
        }) {
            var result = tokenApi.uploadImg(body).createCallBack<UpFileResult>()!!
            LogUtil.d("uploadImg  ${result}")


            if (result.status == 0) {
                val addUrl = urls(result.data)

                // With three paths, positions 0 and 1 recurse, and position 2 sends all three
                // entries.
                if (uploadPosition >= (filePaths.size - 1)) {

                    val callbackJson = "{\"result\":true,\"files\":${Gson().toJson(addUrl)}}"
                    var resultMap = Gson().fromJson(callbackJson, Map::class.java)
                    jsCallback?.invoke(resultMap)
                    addUrl.clear()
                } else {
                    uploadImg(filePaths, uploadPosition + 1)
                }
            } else {
                callbackFail()
            }
        }
    }

    /**
     * The lazy delegate builds one closure, so every call adds to the same list for the life of
     * this view model.
     */
    private val urls: (FileResultData?) -> MutableList<FileResultData?> by lazy {
        insertUrl()
    }

    private fun insertUrl(): (FileResultData?) -> MutableList<FileResultData?> {
        val mutableList = arrayListOf<FileResultData?>()
        return {
            mutableList.add(it)
            mutableList
        }
    }
}
