/*
 * OkHttp interceptor that rebuilds each outgoing request with JSON and source-info headers, plus a
 * bearer Authorization header when a token exists, then logs the request, forwards it down the
 * chain and logs the response before returning it.
 */
package com.evvodex.wkz.model.apiAbout

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import org.xutils.common.util.LogUtil

class LogInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request: Request? = chain.request()?.run {
            this.newBuilder()?.run {
                addHeader("Content-Type", "application/json;charset:UTF-8")
                addHeader("Accept", "application/json")
                addHeader("charset", "UTF-8")
                addHeader("sourceInfo", createHeader())
                val access_token = getToken()
                if (access_token.isNotEmpty()) {
                    addHeader("Authorization", "Bearer $access_token")
                }

                build()
            }
        }
        LogUtil.d(" $TAG_HTTP method = ${request?.method} body = ${request?.let { log(it) }}\r\nurl = ${request?.url} \r\nconnection = ${chain.connection()}\r\nheaders = ${request?.headers}")
        // If the rebuilt request came out null, the original request is sent instead.
        val response = chain.proceed(request ?: chain.request())
        // peekBody copies at most 1024 * 1024 bytes without consuming the body, so the caller can
        // still read the full stream.
        val peekBody = response?.peekBody(1024 * 1024)
        val headers = response?.headers
        response?.let { log(it) }
        LogUtil.d("http_info peeekBody = $peekBody  headers1 = $headers")
        return response!!
    }
}
