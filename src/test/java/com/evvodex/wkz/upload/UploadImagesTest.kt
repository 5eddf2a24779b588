/*
 * Calls AppModule.uploadFiles with a JSON array of image paths and checks the single answer sent
 * through TestSupport.Answers against what StandInServer stored and received. The images are small
 * PNGs in a temporary folder, filled with a color taken from the file name's hash so that a.png
 * and b.png differ. The last test points DOMAIN_NAME at a LocalServer whose answers depend on how
 * many requests it has had.
 */
package com.evvodex.wkz.upload

import android.graphics.Bitmap
import com.evvodex.wkz.TestSupport
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import java.io.File
import org.robolectric.RobolectricTestRunner
import stubserver.StandInServer

/** The page's uploadFiles posts images one by one to the server and answers their records. */
@RunWith(RobolectricTestRunner::class)
class UploadImagesTest {
    @get:Rule val tmp = TemporaryFolder()
    private val server = StandInServer().start()
    private val module = TestSupport.appModule(TestSupport.weexActivity(domain = server.url()).get())

    @After fun stop() = server.stop()

    private fun image(name: String) = tmp.newFile(name).apply {
        outputStream().use { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).apply { eraseColor(name.hashCode()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * After the first answer arrives, the helper idles once more and still requires exactly one,
     * so a late second answer would fail the test.
     */
    private fun upload(paths: List<String>, type: String = "3") = TestSupport.Answers().apply {
        module.uploadFiles(mapOf("type" to type, "path" to Gson().toJson(paths)), this)
        assertTrue(TestSupport.idleUntil { values.isNotEmpty() })
        TestSupport.idle()
        assertEquals(1, values.size)
    }

    @Suppress("UNCHECKED_CAST")
    private fun names(a: TestSupport.Answers) = (a.map["files"] as List<Map<String, Any?>>).map { it["file_name"] }

    @Test
    fun uploadsImagesInTurnAndAnswersTheServersRecords() {
        TestSupport.keyStore().put("access_token", "tok")
        val a = image("a.png")
        val b = image("b.png")
        // A path with the file: prefix and a plain path are both accepted.
        val answer = upload(listOf("file:" + a.path, b.path))
        assertEquals(true, answer.map["result"])
        @Suppress("UNCHECKED_CAST") val files = answer.map["files"] as List<Map<String, Any?>>
        assertEquals(listOf("a.png", "b.png"), files.map { it["file_name"] })
        // Each URL is the server's files/images/ path followed by the stored file's folder and
        // name.
        assertEquals(server.images.map { server.url() + "files/images/" + it.parentFile.name + "/" + it.name }, files.map { it["file_url"] })
        assertEquals(listOf(a.readBytes().toList(), b.readBytes().toList()), server.images.map { it.readBytes().toList() })
        val posts = server.received("/app/oss/upload/image")
        // One post is sent per image.
        assertEquals(2, posts.size)
        for (post in posts) {
            // The header carries the stored access_token after Bearer.
            assertEquals("Bearer tok", post.header("Authorization"))
            assertEquals("Android", Gson().fromJson(post.header("sourceInfo"), Map::class.java)["mobiletype"])
        }
        // A second batch answers only its own files.
        assertEquals(listOf("b.png"), names(upload(listOf(b.path))))
    }

    @Test
    fun badRequestsAnswerFalseAndTheNextBatchStartsEmpty() {
        val a = image("a.png")
        val fail = mapOf("result" to false)
        // An empty path list answers false without posting.
        assertEquals(fail, upload(emptyList()).last)
        // Type "4" answers false without posting.
        assertEquals(fail, upload(listOf(a.path), type = "4").last)
        // The existing first file is posted before the missing one fails the batch; it is the
        // single post counted below.
        assertEquals(fail, upload(listOf(a.path, File(tmp.root, "none.png").path)).last)
        val posts = server.received("/app/oss/upload/image")
        assertEquals(1, posts.size)
        // No access_token is stored in this test, so no Authorization header is sent.
        assertNull(posts[0].header("Authorization"))
        // The next batch starts empty: only this batch's file is answered.
        assertEquals(listOf("a.png"), names(upload(listOf(a.path))))
    }

    @Test
    fun httpErrorsAndNonZeroStatusesAnswerFalse() {
        // n counts requests across all calls: request 2 gets HTTP 500, request 4 gets status 1,
        // and the rest succeed.
        var n = 0
        val record = """{"status":0,"message":"ok","data":{"file_id":"1","file_name":"a.png","file_url":"u","filemd5":"m","filesize":"1","filetype":"image/png"}}"""
        val local = LocalServer { when (++n) { 2 -> 500 to ""; 4 -> 200 to """{"status":1,"message":"no"}"""; else -> 200 to record } }
        TestSupport.keyStore().put("DOMAIN_NAME", local.url())
        val a = image("a.png").path
        // Requests 1 and 2: the first succeeds and the second gets 500, so the batch answers
        // false.
        assertEquals(mapOf("result" to false), upload(listOf(a, a)).last)
        // Request 3 succeeds, and only its own file is answered.
        assertEquals(listOf("a.png"), names(upload(listOf(a))))
        // Request 4 has status 1 in its body, so the answer is false.
        assertEquals(mapOf("result" to false), upload(listOf(a)).last)
        // Four posts for four requests: a failure ends its own batch without a retry.
        assertEquals(4, local.received.size)
        local.stop()
    }
}
