/*
 * Sends HttpRequest posts to a LocalServer with fixed answers per path, and uses Listener to
 * record the order of HttpConnectListener callbacks. The constructor is chosen by argument type:
 * name-value pairs give a form post, a String gives a JSON post, and a map plus files gives a
 * multipart post. After each run the tests read server.received to check the headers and bodies
 * that were sent.
 */
package com.evvodex.wkz.upload

import com.evvodex.wkz.TestSupport
import com.evvodex.wkz.weex.http.api.HttpBaseConfig
import com.evvodex.wkz.weex.http.api.HttpConnectListener
import com.evvodex.wkz.weex.http.api.HttpRequest
import com.evvodex.wkz.weex.http.api.HttpResponse
import org.apache.http.message.BasicNameValuePair
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** HttpRequest's form, JSON and multipart posts and the result codes its listener gets. */
@RunWith(RobolectricTestRunner::class)
class HttpRequestTest {
    /**
     * The type that a response's data object is parsed into.
     */
    data class Item(val name: String, val size: Int)

    class Listener(private val stop: Boolean = false) : HttpConnectListener<Item>() {
        val heard = mutableListOf<Pair<String, HttpResponse<Item>>>()
        override fun onRequestSucceed(response: HttpResponse<Item>) { heard += "succeed" to response }
        override fun onRequestFailure(response: HttpResponse<Item>) { heard += "failure" to response }
        /**
         * Called before the outcome callback; returning true stops the request there, as the last
         * test shows.
         */
        override fun onRequestIntercept(response: HttpResponse<Item>): Boolean {
            heard += "intercept" to response
            return stop
        }
    }

    @get:Rule val tmp = TemporaryFolder()
    private val server = LocalServer {
        // Paths not listed here, such as /empty, get 502 with an empty body.
        when (it) {
            "/ok" -> 200 to """{"status":0,"message":"fine","data":{"name":"x","size":3}}"""
            "/refused" -> 200 to """{"status":7,"message":"no"}"""
            "/garbled" -> 200 to "not json{"
            else -> 502 to ""
        }
    }

    @After fun stop() = server.stop()

    /** Runs [request] and answers what its listener heard, in order (all in one pass on the main thread). */
    private fun run(request: HttpRequest, listener: Listener = Listener()): List<Pair<String, HttpResponse<Item>>> {
        request.executeHttpRequest(listener)
        // The listener's own list is returned, so it also holds any callback that comes after the
        // wait.
        assertTrue(TestSupport.idleUntil { listener.heard.isNotEmpty() })
        return listener.heard
    }

    @Test
    fun formPostSucceedsWithTheDataAsTheListenersType() {
        val url = server.url("ok")
        val heard = run(HttpRequest(url, listOf(BasicNameValuePair("a", "1"), BasicNameValuePair("b", "é x"))))
        // intercept always comes before the outcome callback.
        assertEquals(listOf("intercept", "succeed"), heard.map { it.first })
        val response = heard[1].second
        assertEquals(Item("x", 3), response.data)
        // requestCode and requestMsg are the body's status and message, and requestType is the URL
        // itself.
        assertEquals(listOf(0, "fine", url), listOf(response.requestCode, response.requestMsg, response.requestType))
        val got = server.received.single()
        assertEquals("Android", got.headers.getFirst("device-type"))
        assertEquals("application/x-www-form-urlencoded; charset=UTF-8", got.headers.getFirst("Content-Type"))
        // é is the UTF-8 bytes C3 A9, percent-encoded, and the space becomes +.
        assertEquals("a=1&b=%C3%A9+x", got.text)
    }

    @Test
    fun jsonAndMultipartPostsFailOnTheirStatusOrAnUnparsableBody() {
        // A nonzero status in the body is a failure that carries that status and message: 7 and
        // "no".
        val refused = run(HttpRequest(server.url("refused"), """{"q":1}""")).last()
        assertEquals("failure", refused.first)
        assertEquals(listOf(7, "no"), listOf(refused.second.requestCode, refused.second.requestMsg))
        assertEquals("""{"q":1}""", server.received[0].text)
        assertTrue(server.received[0].headers.getFirst("Content-Type").startsWith("application/json"))

        val file = tmp.newFile("f.txt").apply { writeText("file body") }
        val garbled = run(HttpRequest(server.url("garbled"), mapOf("k" to "v"), listOf(file))).last()
        assertEquals("failure", garbled.first)
        // A body that does not parse as JSON gives ERROR_CODE_PARSE and keeps the raw text in
        // responseJson.
        assertEquals(HttpBaseConfig.ERROR_CODE_PARSE, garbled.second.requestCode)
        assertEquals("not json{", garbled.second.responseJson)
        // received[1] is this test's second request, sent after the JSON post.
        val multipart = server.received[1]
        assertEquals("Android", multipart.headers.getFirst("device-type"))
        assertTrue(multipart.headers.getFirst("Content-Type").startsWith("multipart/form-data; boundary="))
        val body = multipart.text
        // Parts are separated by CRLF: the map entry k becomes a part whose value follows the
        // blank line.
        assertTrue(body, body.contains("name=\"k\"\r\n\r\nv\r\n"))
        // Files are sent in parts named files, with their own file names.
        assertTrue(body, body.contains("name=\"files\"; filename=\"f.txt\"") && body.contains("file body"))
    }

    @Test
    fun emptyBodyGivesTheHttpStatusUnreachableOrTlsFailureGivesRequestErrorAndInterceptStopsBoth() {
        val empty = run(HttpRequest(server.url("empty"), """{"q":1}""")).last()
        // With an empty body, the code is the HTTP status itself: 502.
        assertEquals("failure" to 502, empty.first to empty.second.requestCode)
        // A connection that cannot be made gives ERROR_CODE_REQUEST instead of an HTTP status.
        val down = run(HttpRequest("http://127.0.0.1:1/x", """{"q":1}""")).last()
        assertEquals("failure" to HttpBaseConfig.ERROR_CODE_REQUEST, down.first to down.second.requestCode)
        // https (as HttpApi posts) to a server that speaks no TLS: the handshake fails.
        val tls = run(HttpRequest(server.url("ok").replace("http:", "https:"), """{"q":1}""")).last()
        assertEquals("failure" to HttpBaseConfig.ERROR_CODE_REQUEST, tls.first to tls.second.requestCode)
        // When intercept returns true, it is the only callback heard.
        assertEquals(listOf("intercept"), run(HttpRequest(server.url("ok"), """{"q":1}"""), Listener(stop = true)).map { it.first })
    }
}
