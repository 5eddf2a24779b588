/*
 * Formats request and response bodies for the HTTP log without using up what the app still has to
 * send or read.
 */
package com.evvodex.wkz.model.apiAbout

import okhttp3.MediaType
import okhttp3.Request
import okhttp3.Response
import okio.Buffer
import org.xutils.common.util.LogUtil

/**
 * The request body as text. Multipart and one-shot bodies are given only as type and length, so
 * uploaded files are not read for the log.
 */
fun log(request: Request): String {
    val body = request.body ?: return ""
    val type = body.contentType()
    if (body.isOneShot() || type?.type == "multipart") return "($type, ${body.contentLength()} bytes)"
    // A body that is not one-shot can be written more than once, so copying it into a buffer
    // leaves it intact for the real send.
    val buffer = Buffer()
    body.writeTo(buffer)
    return buffer.readString(type?.charset(Charsets.UTF_8) ?: Charsets.UTF_8)
}

/**
 * Logs the status, url and body of the response. The body is read through peekBody, so the caller
 * still gets all of it; a body that is not text is given only as type and length.
 */
fun log(response: Response) {
    val type = response.body?.contentType()
    val content = if (type == null || type.isText()) {
        // At most 1 MiB is peeked, so a longer body appears cut off in the log. A response with no
        // content type is treated as text.
        response.peekBody(1024 * 1024).string()
    } else {
        "($type, ${response.body?.contentLength()} bytes)"
    }
    LogUtil.d(" $TAG_HTTP response code = ${response.code} url = ${response.request.url}\r\nbody = $content")
}

/**
 * For example, application/json counts as text because its subtype contains json.
 */
private fun MediaType.isText() = type == "text" || subtype.contains("json") || subtype.contains("xml")
