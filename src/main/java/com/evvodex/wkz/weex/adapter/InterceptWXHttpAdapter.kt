/*
 * Serves Weex HTTP requests on ThreadPool through URLConnection, with FileCache as the store
 * behind it. A 200 answer writes the body to the cache under its url and is sent straight on; any
 * other status or an IOException leaves statusCode null, and that null is what triggers the cache
 * read. Both listener calls run on the pool thread, onHttpStart first and onHttpFinish last.
 */
package com.evvodex.wkz.weex.adapter

import com.evvodex.wkz.weex.util.ThreadPool
import com.evvodex.wkz.weex.util.cache.FileCache
import com.taobao.weex.adapter.IWXHttpAdapter
import com.taobao.weex.common.WXRequest
import com.taobao.weex.common.WXResponse
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetches page bundles and keeps each good answer in FileCache. When the fetch fails the cached
 * bundle is answered instead, if there is one.
 */
class InterceptWXHttpAdapter : IWXHttpAdapter {

    override fun sendRequest(request: WXRequest, listener: IWXHttpAdapter.OnHttpListener) {
        ThreadPool.execute {
            listener.onHttpStart()
            val url = request.url
            val response = WXResponse()
            // Stays -1 after an IOException, so with no cached copy the response carries status
            // "-1"; a non-200 status replaces it.
            var code = -1
            try {
                val connection = URL(url).openConnection()
                connection.connectTimeout = request.timeoutMs
                connection.readTimeout = request.timeoutMs
                // A file:// url (bundles read from local storage) has no status line.
                val status = if (connection is HttpURLConnection) connection.responseCode else HttpURLConnection.HTTP_OK
                if (status == HttpURLConnection.HTTP_OK) {
                    val data = connection.getInputStream().use { it.readBytes() }
                    // Written before the response is sent, so each good fetch replaces the older
                    // cached copy of that url.
                    FileCache.getInstance().writeFileCache(url, data)
                    response.statusCode = "200"
                    response.originalData = data
                } else {
                    code = status
                    response.errorMsg = "http status $status"
                }
                (connection as? HttpURLConnection)?.disconnect()
            } catch (e: IOException) {
                response.errorMsg = e.message ?: e.toString()
            }
            // Null only when the network gave no 200; e.g. a 404 with a cached copy is answered as
            // "200" with the cached bytes and no error message, and without one as "404" with its
            // error message.
            if (response.statusCode == null) {
                val cached = FileCache.getInstance().readFileCache(url)
                if (cached != null) {
                    response.statusCode = "200"
                    response.originalData = cached
                    response.errorMsg = null
                } else {
                    response.statusCode = code.toString()
                }
            }
            listener.onHttpFinish(response)
        }
    }
}
