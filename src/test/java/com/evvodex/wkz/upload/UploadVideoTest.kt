/*
 * Calls AppModule.uploadShortVideo with a path and a title and checks its answer against
 * StandInServer's records. Those records cover the create call, the upload to /vod/upload/ with
 * the video's upload auth, an auth refresh after a 401, and the completion call. failNext makes
 * the next request on a path fail with the given status. The clip is generated by running ffmpeg,
 * so ffmpeg must be on the PATH.
 */
package com.evvodex.wkz.upload

import androidx.lifecycle.ViewModelProviders
import com.evvodex.wkz.TestSupport
import com.evvodex.wkz.viewModel.VideoUpLoadViewModel
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StandInServer

/** The page's uploadShortVideo creates the video on the server, uploads the file, reports completion. */
@RunWith(RobolectricTestRunner::class)
class UploadVideoTest {
    @get:Rule val tmp = TemporaryFolder()
    private val server = StandInServer().start()
    private val weex = TestSupport.weexActivity(domain = server.url()).get()
    private val module = TestSupport.appModule(weex)
    /**
     * A getter that returns the activity's VideoUpLoadViewModel at the moment of use.
     */
    private val viewModel get() = ViewModelProviders.of(weex).get(VideoUpLoadViewModel::class.java)

    @After fun stop() = server.stop()

    private val clip by lazy {
        tmp.newFile("clip.mp4").apply {
            // -y overwrites the empty file TemporaryFolder created, and the lavfi testsrc input
            // makes a one-second 160x120 clip at 10 frames per second.
            val p = ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=160x120:rate=10", path)
                .redirectErrorStream(true).start()
            // If ffmpeg exits nonzero, its merged output becomes the failure message.
            assertEquals(String(p.inputStream.readAllBytes()), 0, p.waitFor())
        }
    }

    private fun upload(path: String) = TestSupport.Answers().apply {
        module.uploadShortVideo(mapOf("path" to path, "title" to "My clip"), this)
        assertTrue(TestSupport.idleUntil { values.isNotEmpty() })
    }

    @Test
    fun createsUploadsAndCompletesTheVideo() {
        TestSupport.keyStore().put("access_token", "tok")
        assertEquals(mapOf("success" to true), upload("file://" + clip.path).last)
        val video = server.videos.values.single()
        // fileName is the clip's own name, and the description is sent empty.
        assertEquals(listOf("My clip", "clip.mp4", ""), listOf(video.title, video.fileName, video.description))
        assertEquals(clip.readBytes().toList(), video.file.readBytes().toList())
        assertEquals(video.uploadAuth, server.received("/vod/upload/").single().header("Authorization"))
        // The completion is sent and its answer read without error.
        assertTrue(TestSupport.idleUntil { server.received("/app/video/uploadcomplete/" + video.videoId).isNotEmpty() })
        // The condition is never true, so this simply idles for 500 ms while the completion's
        // answer is read.
        TestSupport.idleUntil(500) { false }
        assertTrue(video.complete)
        assertNull(viewModel.errorLiveData.value)
        val create = server.received("/app/video/create").single()
        assertEquals("Bearer tok", create.header("Authorization"))
        assertEquals("Android", Gson().fromJson(create.header("sourceInfo"), Map::class.java)["mobiletype"])
    }

    @Test
    fun anExpiredTokenIsRefreshedAndTheUploadResumesWithTheNewAuth() {
        server.failNext("/vod/upload/", 401)
        // The first upload gets a 401, and the module refreshes the auth and uploads again.
        assertEquals(mapOf("success" to true), upload(clip.path).last)
        val video = server.videos.values.single()
        val auths = server.received("/vod/upload/").map { it.header("Authorization") }
        // The first attempt used an auth that the refresh then replaced with the video's current
        // one.
        assertTrue(auths[0] != video.uploadAuth)
        assertEquals(listOf(auths[0], video.uploadAuth), auths)
        assertEquals(1, server.received("/app/video/refreshVideoUploadAuth/" + video.videoId).size)
        // The resumed upload left the stored file in place.
        assertTrue(video.file.isFile)
        // A failed refresh leaves nothing to resume with: the upload answers false.
        server.failNext("/vod/upload/", 401)
        server.failNext("/app/video/refreshVideoUploadAuth/", 500)
        // When the refresh fails as well, nothing is retried and the answer is false.
        assertEquals(mapOf("success" to false), upload(clip.path).last)
    }

    @Test
    fun missingFileAndRefusedCreateAnswerFalse() {
        val missing = TestSupport.Answers()
        // No wait is needed: for a missing file the answer arrives during the call.
        module.uploadShortVideo(mapOf("path" to tmp.root.path + "/none.mp4", "title" to "t"), missing)
        assertEquals(listOf(mapOf("success" to false)), missing.values)
        // No request reached the /app/video/ API.
        assertTrue(server.requests.none { it.path.startsWith("/app/video/") })
        val local = LocalServer { 200 to """{"status":1,"message":"no"}""" }
        TestSupport.keyStore().put("DOMAIN_NAME", local.url())
        // Status 1 in the create answer is a refusal, so the answer is false.
        assertEquals(mapOf("success" to false), upload(clip.path).last)
        // The refused create is the only request; no upload follows.
        assertEquals(listOf("/app/video/create"), local.received.map { it.path })
        local.stop()
    }

    @Test
    fun failedCreateOrUploadAnswersFalse() {
        server.failNext("/app/video/create", 500)
        assertEquals(mapOf("success" to false), upload(clip.path).last)
        server.failNext("/vod/upload/", 500)
        // A failed upload answers false as well.
        assertEquals(mapOf("success" to false), upload(clip.path).last)
        TestSupport.idleUntil(500) { false }
        // Neither failure sends a completion.
        assertTrue(server.received("/app/video/uploadcomplete/").isEmpty())
    }
}
