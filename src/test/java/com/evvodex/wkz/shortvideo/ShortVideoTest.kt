/*
 * Walks the short-video flow across its screens. A Weex page opens ShortVideoRecorderActivity,
 * which records or chooses a video and hands it to VideoTrimmerActivity. MixMusicActivity then
 * adds a track from the server's music list and opens the send page with the mixed file. Screens
 * are joined the way the system joins them: start() builds the next screen from the intent its
 * parent recorded, and receiveResult feeds results back. Real media files are made and checked
 * with the host's ffmpeg and ffprobe, and the shadow decoder and player are told each file's
 * length and first frame. waitFor runs the main looper one task at a time and advances the clock
 * while idle, so timers and background work can finish.
 */
package com.evvodex.wkz.shortvideo

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.BitmapFactory
import android.hardware.Camera
import android.media.CamcorderProfile
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.net.Uri
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import com.evvodex.wkz.R
import com.evvodex.wkz.TestSupport
import com.evvodex.wkz.ui.activity.MixMusicActivity
import com.evvodex.wkz.ui.activity.ShortVideoRecorderActivity
import com.evvodex.wkz.ui.activity.ShortVideoSelectedActivity
import com.evvodex.wkz.ui.activity.WeexActivity
import com.evvodex.wkz.ui.activity.trim.VideoTrimmerActivity
import com.evvodex.wkz.ui.adapter.MusicAdapter
import com.evvodex.wkz.weex.component.audio.service.MusicService
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamcorderProfile
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.shadows.util.DataSource
import stubserver.StandInServer
import java.io.File
import java.nio.file.Files
import java.time.Duration

/** Record (or choose) a video, trim it, add music and mix, then the send page. */
@RunWith(RobolectricTestRunner::class)
class ShortVideoTest {
    /**
     * JUnit creates a new instance for each test, so every test gets its own temporary folder.
     */
    private val tmp: File = Files.createTempDirectory("sv").toFile()
    private lateinit var server: StandInServer
    /**
     * Every mixing screen that gets built is kept here so tearDown can take each one through
     * pause, stop and destroy.
     */
    private val mixScreens = mutableListOf<ActivityController<*>>()

    @Before fun setUp() {
        File(tmp, "pages/dist/app/short-video").mkdirs()
        // The send page's bundle is served from tmp/pages, so the page the mixer opens at the end
        // can load.
        File(tmp, "pages/dist/app/short-video/send-video.js").writeText("send video page\n")
        server = StandInServer(File(tmp, "pages")).start()
        // the phone's cameras (back 0, front 1) and the recording profiles it has
        for ((id, facing) in listOf(0 to Camera.CameraInfo.CAMERA_FACING_BACK, 1 to Camera.CameraInfo.CAMERA_FACING_FRONT)) {
            ShadowCamera.addCameraInfo(id, Camera.CameraInfo().also { it.facing = facing })
            // Each camera is opened once to set its supported flash and focus modes, then released
            // so the app can open it itself.
            val c = Camera.open(id)
            shadowOf(c.parameters).apply { setSupportedFlashModes("off", "torch"); setSupportedFocusModes("auto", "continuous-picture") }
            c.release()
        }
        // Profiles exist only for camera 0, at high and low quality. Both are 1280x720 MPEG-4
        // H.264 at 2000000 bit/s and 30 fps, with AAC sound at 128000 bit/s, 44100 Hz and 2
        // channels.
        for (q in listOf(CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_LOW)) ShadowCamcorderProfile.addProfile(0, q,
            ShadowCamcorderProfile.createProfile(30, q, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2000000, 30,
                1280, 720, MediaRecorder.AudioEncoder.AAC, 128000, 44100, 2))
    }

    @After fun tearDown() {
        mixScreens.forEach { it.pause().stop().destroy() }
        server.stop()
    }

    @Test fun recordTrimMixAndSend() {
        // The track has to be on the server before the mixer loads its list.
        music("a.mp3")
        val recorder = recorder()
        recorder.click(R.id.startAndStopRecorder)
        val take = take(recorder)
        // The timer text is zero-padded mm:ss, so comparing strings follows the count: anything
        // above 00:00 means it has moved.
        waitFor("the timer counts") { recorder.time > "00:00" }
        recorder.click(R.id.startAndStopRecorder)
        // After the stop, the VideoView plays the take just recorded.
        assertEquals(take.path, recorder.playing)
        recorder.click(R.id.toConfirm)

        val (trim, trimmer) = start(recorder, VideoTrimmerActivity::class.java)
        // The recorder gives the trimmer a cap of 60000 ms.
        assertEquals(60000L, trim.getLongExtra("max_duration", 0))
        trimmer.click(R.id.trimmer_confirm)
        // Trimming finishes the trimmer screen, and its result is then passed back to the recorder
        // by hand.
        waitFor("ffmpeg trims") { trimmer.isFinishing }
        shadowOf(recorder).receiveResult(trim, shadowOf(trimmer).resultCode, shadowOf(trimmer).resultIntent)

        val mix = start(recorder, MixMusicActivity::class.java).second
        tap(mix.findViewById(R.id.musicList)!!)
        mix.click(R.id.nextTv)
        // the gallery is told of the new file; from then on the phone's decoder can read it
        val decoded = mutableSetOf<String>()
        // Every path the media scanner has saved is registered with the shadow decoder once; the
        // set stops a path from being probed twice. Each new file can then be read as soon as the
        // scan names it.
        val page = sent(mix) { ShadowMediaScannerConnection.getSavedPaths().forEach { if (decoded.add(it)) decodable(File(it)) } }
        val mixed = page.file("path")
        // The mixed file goes into cacheDir/mix, named with 13 digits followed by .mp4.
        assertTrue(mixed.parentFile == File(mix.cacheDir, "mix") && mixed.name.matches(Regex("\\d{13}\\.mp4")))
        val (streams, seconds) = probe(mixed)
        assertEquals(listOf("video", "audio"), streams)
        // The 3 s take keeps its length through mixing, between 2.8 and 3.3 s, even though the
        // track is 5 s long.
        assertTrue("$seconds", seconds in 2.8..3.3)
        assertEquals(setOf(mixed.path), ShadowMediaScannerConnection.getSavedPaths())
        assertTrue(page.file("thumbnail").length() > 0)
        // The track was downloaded exactly once.
        assertEquals(1, server.received("/files/music/a.mp3").size)
        // Sending closes both the recorder and the mixer.
        assertTrue(recorder.isFinishing && mix.isFinishing)
    }

    @Test fun recorderButtonsTimerAndLimits() {
        val recorder = recorder(CAMERA, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
        // The camera is read from the activity's private field by reflection.
        val camera = recorder.field<Camera>("camera")
        assertTrue(shadowOf(camera).isPreviewing)
        // the preview surface is created once the screen shows: the camera already open is kept
        recorder.surfaceCreated(recorder.findViewById<SurfaceView>(R.id.mSurfaceView)!!.holder)
        assertSame(camera, recorder.field<Camera>("camera"))
        // The flash toggles between torch and off, the two modes set up in setUp.
        recorder.click(R.id.toFlash)
        assertEquals("torch", camera.parameters.flashMode)
        recorder.click(R.id.toFlash)
        assertEquals("off", camera.parameters.flashMode)

        // the microphone is asked for; refused, nothing records
        recorder.click(R.id.startAndStopRecorder)
        answer(recorder, RECORD_AUDIO, false)
        assertEquals("未授予录音权限，请到应用设置页面打开录音权限", ShadowToast.getTextOfLatestToast())
        // Refusing the microphone leaves no MediaRecorder behind.
        assertEquals(null, recorder.recording)
        recorder.click(R.id.startAndStopRecorder)
        answer(recorder, RECORD_AUDIO, true)
        take(recorder)
        // The camera switch is hidden while recording.
        assertEquals(View.GONE, recorder.findViewById<View>(R.id.switchIv)!!.visibility)
        waitFor("the timer counts up") { recorder.time > "00:00" }
        // the recorder reports its time limit reached: the take stops and can be played
        shadowOf(recorder.recording).infoListener.onInfo(recorder.recording, 800, 0)
        waitFor("stopped") { recorder.playing != null }
        assertEquals("已超过录制限制时间，录制已结束！", ShadowToast.getTextOfLatestToast())
        recorder.click(R.id.toPlay)
        assertEquals(ShadowVideoView.START, shadowOf(recorder.findViewById<VideoView>(R.id.videoView)!!).currentVideoState)

        // retake; this time the size limit is reached
        recorder.click(R.id.toCancel)
        assertEquals(View.VISIBLE, recorder.findViewById<View>(R.id.startAndStopRecorder)!!.visibility)
        assertEquals("00:00", recorder.time)
        recorder.click(R.id.startAndStopRecorder)
        // 801 is MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED. Here the wait is for the recorder field
        // to clear, not for playback.
        shadowOf(recorder.recording).infoListener.onInfo(recorder.recording, 801, 0)
        waitFor("stopped") { recorder.recording == null }
        assertEquals("已超过录制文件大小，录制已结束！", ShadowToast.getTextOfLatestToast())

        // a recorder started with limits (as the video picker starts it) counts down and stops at 0
        val limited = Robolectric.buildActivity(ShortVideoRecorderActivity::class.java, Intent(TestSupport.app, ShortVideoRecorderActivity::class.java)
            .putExtra(ShortVideoRecorderActivity.LIMITED_TIME_LENGTH, 2000L).putExtra(ShortVideoRecorderActivity.LIMITED_FILE_LENGTH, 500000L)).setup().get()
        // With a 2000 ms limit the timer starts at 00:02 and counts down instead of up.
        assertEquals("00:02", limited.time)
        limited.click(R.id.startAndStopRecorder)
        assertEquals(2000, shadowOf(limited.recording).maxDuration)
        assertEquals(500000L, shadowOf(limited.recording).maxFileSize)
        take(limited)
        // No info callback is sent here, so the stop comes from the activity's own countdown,
        // after more than 1.8 s.
        val started = System.currentTimeMillis()
        waitFor("stopped at the limit", 5000) { limited.playing != null }
        assertTrue(System.currentTimeMillis() - started > 1800)
    }

    @Test fun frontCameraTakeIsFlipped() {
        val recorder = recorder()
        recorder.click(R.id.switchIv)
        // Switching opens camera 1 and restarts the preview on it.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        assertTrue(shadowOf(recorder.field<Camera>("camera")).isPreviewing)

        // a take ffmpeg cannot read plays as it is
        recorder.click(R.id.startAndStopRecorder)
        // The recorder's output is overwritten with plain text before the stop, so the flip step
        // gets a file it cannot read.
        val broken = File(shadowOf(recorder.recording).outputPath).apply { writeText("no video") }
        // The stop click must land while a recording is active, which isDownTime shows.
        waitFor("recording") { recorder.field("isDownTime") }
        recorder.click(R.id.startAndStopRecorder)
        waitFor("played as it is") { recorder.playing == broken.path }

        recorder.click(R.id.toCancel)
        recorder.click(R.id.startAndStopRecorder)
        val take = take(recorder)
        // A copy is kept because flipping deletes the original take, as the check below confirms.
        val copy = take.copyTo(File(tmp, "take.mp4"))
        waitFor("recording") { recorder.field("isDownTime") }
        recorder.click(R.id.startAndStopRecorder)
        waitFor("flipped") { recorder.playing.let { it != null && it != take.path } }
        val flipped = File(recorder.playing!!)
        // The flipped file replaces the take in externalCacheDir.
        assertTrue(!take.exists() && flipped.parentFile == recorder.externalCacheDir)
        assertEquals(listOf("video", "audio"), probe(flipped).first)
        // the picture is the take's mirror image
        val psnr = ffmpeg("ffmpeg", "-i", copy.path, "-i", flipped.path, "-filter_complex", "[0:v]hflip[m];[m][1:v]psnr", "-f", "null", "-")
        assertTrue(psnr, Regex("average:([0-9.]+|inf)").find(psnr)!!.groupValues[1].let { it == "inf" || it.toDouble() > 30 })
        recorder.click(R.id.toConfirm)
        // Confirm sends the flipped file, not the take, to the trimmer.
        assertEquals(flipped.path, start(recorder, VideoTrimmerActivity::class.java).first.getStringExtra("path"))
    }

    /** A phone with only a back camera, whose recorder keeps nothing of a take too short (its stop() throws, as on a device). */
    @Test @Config(shadows = [ShortTakeRecorder::class])
    fun noOtherCameraAndATooShortTake() {
        // Only camera 0 is left, so the switch keeps the same Camera object.
        ShadowCamera.clearCameraInfo()
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().also { it.facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        val recorder = recorder()
        val camera = recorder.field<Camera>("camera")
        recorder.click(R.id.switchIv)
        assertSame(camera, recorder.field<Camera>("camera"))

        recorder.click(R.id.startAndStopRecorder)
        val take = recorder.recording!!
        waitFor("recording") { recorder.field("isDownTime") }
        recorder.click(R.id.startAndStopRecorder)
        // Because stop() throws, the recorder is released, the field is cleared and isDownTime
        // goes back to false, so no take is kept.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(take).state)
        assertTrue(recorder.recording == null && !recorder.field<Boolean>("isDownTime"))
    }

    @Test fun galleryChoiceGoesToTheTrimmer() {
        val old = File(tmp, "old.mp4").apply { writeText("x") }
        val new = File(tmp, "new.mp4").apply { writeText("x") }
        // Values follow VideoStore's column order: path, name, date_added, _id, _size, mime type,
        // width, height and duration in ms. old has date 100 and 2000 ms; new has date 200 and
        // 3000 ms.
        VideoStore.rows = listOf(arrayOf(old.path, old.name, 100L, 1L, 1L, "video/mp4", 320, 240, 2000L),
            arrayOf(new.path, new.name, 200L, 2L, 1L, "video/mp4", 320, 240, 3000L))
        // Registered under the media authority, which is where the app's query goes.
        Robolectric.setupContentProvider(VideoStore::class.java, "media")
        val recorder = recorder()
        recorder.click(R.id.toSelected)
        val (choose, chooser) = start(recorder, ShortVideoSelectedActivity::class.java)
        val list = chooser.findViewById<RecyclerView>(R.id.videos)!!
        waitFor("the local videos") { list.childCount == 2 }
        // The list shows new (00:03) before old (00:02), the reverse of the order the provider
        // returns, so row 0 is new.
        assertEquals(listOf("00:03", "00:02"), (0..1).map { list.getChildAt(it).findViewById<TextView>(R.id.durationTv)!!.text.toString() })
        tap(list)
        assertTrue(chooser.isFinishing)
        shadowOf(recorder).receiveResult(choose, shadowOf(chooser).resultCode, shadowOf(chooser).resultIntent)
        val trim = shadowOf(recorder).nextStartedActivity
        assertEquals(new.path, trim.getStringExtra("path"))
        // A chosen video goes to the trimmer with the default time limit as its cap.
        assertEquals(ShortVideoRecorderActivity.LIMIT_TIME_DEFAULT, trim.getLongExtra("max_duration", 0))
    }

    @Test fun musicListPagesAndPlays() {
        val first = music("m000.mp3")
        // With m000, that makes 101 tracks. At pages of 100, the second page holds only m100.
        for (i in 1..100) first.copyTo(File(server.musicDir(), "m%03d.mp3".format(i)))
        val mix = mixScreen(video(File(tmp, "v.mp4")))
        val list = mix.findViewById<RecyclerView>(R.id.musicList)!!
        val adapter = list.adapter as MusicAdapter
        waitFor("the first page") { adapter.itemCount == 100 }

        // the video plays on a loop with the time left shown
        waitFor("the time left") { mix.findViewById<TextView>(R.id.secondTv)!!.text.matches(Regex("00:0[0-3]")) }
        // Seek progress maps to volume out of 100, so 40 gives 0.4.
        mix.findViewById<SeekBar>(R.id.audioSeek)!!.progress = 40
        assertEquals(0.4f, mix.player.volume)

        // a track plays through MusicService at its volume; tapped again it stops
        tap(list)
        waitFor("playing") { MusicService.getService().isPlay }
        // The track's address is the server's address plus files/music/ and the file name.
        assertEquals(server.url() + "files/music/m000.mp3", MusicService.getService().url)
        mix.findViewById<SeekBar>(R.id.musicSeek)!!.progress = 30
        // Progress 30 sets 0.3 on the MediaPlayer that MusicService holds.
        assertEquals(0.3f, shadowOf(MusicService.mPlayer).leftVolume)
        tap(list)
        // Tapping the same row again stops the music and clears the selection.
        assertTrue(!MusicService.getService().isPlay && adapter.selectedMusic == null)

        // the user pulls the list's end (once the last pull's footer is gone): the next page fails, is asked again, and is the last
        val fresh = mix.findViewById<SmartRefreshLayout>(R.id.musicFresh)!!
        val pull = { waitFor("the footer back") { fresh.state == RefreshState.None }; assertTrue(fresh.autoLoadMore()) }
        // The next page request returns 500. It ends in a toast, and the following pull asks for
        // the same page number again.
        server.failNext("/app/music/page", 500)
        pull()
        waitFor("the failure told") { ShadowToast.getTextOfLatestToast() == "网络异常" }
        pull()
        waitFor("the second page") { adapter.itemCount == 101 }
        assertEquals("m100", adapter.datas.last().musicname)
        pull()
        waitFor("no more") { ShadowToast.getTextOfLatestToast() == "没有更多了" }
        // Page numbers asked for: 1, then 2 for the failed pull, then 2 again for the retry.
        assertEquals(listOf("1&pageSize=100", "2&pageSize=100", "2&pageSize=100"),
            server.received("/app/music/page").map { it.query.substringAfter("pageNumber=") })
    }

    @Test fun mixRulesAndFailures() {
        music("a.mp3")
        val video = video(File(tmp, "v.mp4"))
        // no track and the volume untouched: the video goes on as it is
        var mix = mixScreen(video)
        mix.click(R.id.nextTv)
        assertEquals("file://$video", sent(mix)["path"])

        // the video's own volume halved
        mix = mixScreen(video)
        mix.findViewById<SeekBar>(R.id.audioSeek)!!.progress = 50
        mix.click(R.id.nextTv)
        // Progress 50 halves the amplitude, which is about 6 dB less mean volume (20·log10 0.5 ≈
        // −6.02), checked within 0.5 dB.
        assertEquals(meanVolume(video) - 6.0, meanVolume(sent(mix).file("path")), 0.5)

        // with a track: downloaded once, then taken from the cache; the music at 0 leaves only the video's sound
        for (round in 1..2) {
            mix = mixScreen(video)
            if (round == 2) mix.findViewById<SeekBar>(R.id.musicSeek)!!.progress = 0
            tap(mix.findViewById(R.id.musicList)!!)
            mix.click(R.id.nextTv)
            val out = sent(mix).file("path")
            assertEquals(listOf("video", "audio"), probe(out).first)
            assertEquals(1, server.received("/files/music/a.mp3").size)
            assertEquals(round == 2, Math.abs(meanVolume(out) - meanVolume(video)) < 0.5)
        }

        // the download fails
        File(TestSupport.app.cacheDir, "music").deleteRecursively()
        server.failNext("/files/music/", 404)
        mix = mixScreen(video)
        tap(mix.findViewById(R.id.musicList)!!)
        mix.click(R.id.nextTv)
        waitFor("told") { ShadowToast.getTextOfLatestToast() == "音频下载失败" }

        // ffmpeg fails: its message is shown and the screen stays
        mix = mixScreen(File(tmp, "broken.mp4").apply { writeText("no video") })
        tap(mix.findViewById(R.id.musicList)!!)
        mix.click(R.id.nextTv)
        waitFor("told") { ShadowToast.getTextOfLatestToast()?.contains("Invalid data found") == true }
        // After the failure the mixer stays open and starts nothing.
        assertTrue(!mix.isFinishing && shadowOf(mix).peekNextStartedActivity() == null)
    }

    // ---- the app's screens as the app joins them

    /** The recorder as a page opens it (AppModule.takeShortVideo on a WeexActivity), with [granted] permissions. */
    private fun recorder(vararg granted: String = arrayOf(CAMERA, RECORD_AUDIO, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)): ShortVideoRecorderActivity {
        // The permissions are granted before the recorder opens. A test that leaves RECORD_AUDIO
        // out gets asked for it when recording starts.
        TestSupport.grant(*granted)
        val weex = TestSupport.weexActivity(domain = server.url()).get()
        // takeShortVideo gets a callback whose replies this test doesn't read.
        TestSupport.appModule(weex).takeShortVideo(TestSupport.Answers())
        return start(weex, ShortVideoRecorderActivity::class.java).second
    }

    /** The mixing screen on [video]: the recorder's gallery choice, which the trimmer hands back as it is. */
    private fun mixScreen(video: File): MixMusicActivity {
        // The chooser's path and the trimmer's select_result list are handed back directly,
        // without building those screens, so the mixer receives the video unchanged.
        val recorder = recorder()
        recorder.click(R.id.toSelected)
        val choose = shadowOf(recorder).nextStartedActivity
        shadowOf(recorder).receiveResult(choose, Activity.RESULT_OK, Intent().putExtra("path", video.path))
        val trim = shadowOf(recorder).nextStartedActivity
        shadowOf(recorder).receiveResult(trim, Activity.RESULT_OK, Intent().putStringArrayListExtra("select_result", arrayListOf(video.path)))
        return start(recorder, MixMusicActivity::class.java).second
    }

    /** The screen [from] started last, created from its intent. */
    private fun <T : Activity> start(from: Activity, type: Class<T>): Pair<Intent, T> {
        // Fails unless the last start was for the expected class. The screen is then built through
        // setup, and mixers are kept for tearDown.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(type, intent).setup()
        if (type == MixMusicActivity::class.java) mixScreens += screen
        return intent to screen.get()
    }

    /** The page data of the send page the mixing screen opens when it is done. */
    private fun sent(mix: MixMusicActivity, each: () -> Unit = {}): HashMap<*, *> {
        // Allows up to 60 s because mixing runs ffmpeg; each is called after every looper task.
        waitFor("the send page", 60000, each) { shadowOf(mix).peekNextStartedActivity() != null }
        val (intent, page) = start(mix, WeexActivity::class.java)
        assertEquals("short-video/send-video.js", intent.getStringExtra("page"))
        return page.pageData
    }

    private fun HashMap<*, *>.file(key: String) = File((this[key] as String).removePrefix("file://"))
    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T
    /**
     * Null while no MediaRecorder is held.
     */
    private val ShortVideoRecorderActivity.recording get() = field<MediaRecorder?>("mMediaRecorder")
    private val ShortVideoRecorderActivity.time get() = findViewById<TextView>(R.id.toTime)!!.text.toString()
    /**
     * The path of the video the VideoView was last given.
     */
    private val ShortVideoRecorderActivity.playing get() = shadowOf(findViewById<VideoView>(R.id.videoView)!!).videoPath
    private fun Activity.click(id: Int) = findViewById<View>(id)!!.performClick()

    /** A tap on row [pos] of [list], once the list is laid out (as the user sees it). */
    private fun tap(list: RecyclerView, pos: Int = 0) {
        // Rows exist only after layout, so the wait is for layout to be done and for the row to be
        // there.
        waitFor("the list laid out") { !list.isLayoutRequested && list.childCount > pos }
        list.getChildAt(pos).performClick()
    }

    /** Runs the main looper one task at a time (its clock too), calling [each] after every task, until [done] holds. */
    private fun waitFor(what: String, timeoutMs: Long = 30000, each: () -> Unit = {}, done: () -> Boolean) {
        // The timeout is measured in real time, not in the shadow clock.
        val end = System.currentTimeMillis() + timeoutMs
        val looper = shadowOf(Looper.getMainLooper())
        while (!done() && System.currentTimeMillis() < end) {
            // When idle, it sleeps 5 ms so background threads can make progress and advances the
            // shadow clock by 10 ms so delayed tasks come due. Otherwise it runs one queued task
            // and then calls each.
            if (looper.isIdle) { Thread.sleep(5); ShadowSystemClock.advanceBy(Duration.ofMillis(10)) } else { looper.runOneTask(); each() }
        }
        // The final check names what was being waited for, so a timeout says what never happened.
        assertTrue(what, done())
    }

    // ---- the host's part: the device's recorder, decoder, permission dialog; files made with ffmpeg, checked with ffprobe

    /** The system's permission dialog: answers the request [activity] made for [permission]. */
    private fun answer(activity: Activity, permission: String, grant: Boolean) {
        // A permission request is recorded as a started activity carrying the names extra, with
        // exactly one permission expected.
        val ask = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(permission), ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!.toList())
        // The app's permission state is changed as well, so later permission checks agree with the
        // answer.
        if (grant) TestSupport.grant(permission) else shadowOf(TestSupport.app).denyPermissions(permission)
        // The result carries the same names back with 0 for granted or -1 for denied,
        // PackageManager's values.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(permission))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(if (grant) 0 else -1)))
    }

    /** The device's part of a recording: camera and microphone fill the file the recorder was given (3 s, with sound). */
    private fun take(recorder: ShortVideoRecorderActivity) = video(File(shadowOf(recorder.recording).outputPath)).also { decodable(it) }

    /** What the phone's decoder (MediaMetadataRetriever) tells of [f]: its length and first frame. */
    private fun decodable(f: File) {
        // The duration is registered in whole milliseconds from ffprobe's seconds, so 3.0 s
        // becomes 3000.
        ShadowMediaMetadataRetriever.addMetadata(f.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "${(probe(f).second * 1000).toLong()}")
        val png = File(tmp, "frame.png")
        // Takes the first frame out to a PNG; each call overwrites the same file.
        ffmpeg("ffmpeg", "-y", "-v", "error", "-i", f.path, "-frames:v", "1", png.path)
        ShadowMediaMetadataRetriever.addFrame(f.path, 0, BitmapFactory.decodeFile(png.path))
    }

    private fun video(f: File) = f.also {
        // Writes 3 s of a 320x240, 15 fps test pattern with a sine tone, encoded as H.264 and AAC.
        ffmpeg("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=3:size=320x240:rate=15", "-f", "lavfi",
            "-i", "sine=duration=3", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", it.path)
    }

    /** A track in the server's music list, which the phone's player knows the length of. */
    private fun music(name: String) = File(server.musicDir(), name).also {
        // A 5 s, 880 Hz tone. The shadow player is told it lasts 5000 ms at the address the app
        // will request.
        ffmpeg("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=880:duration=5", it.path)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url() + "files/music/$name"), ShadowMediaPlayer.MediaInfo(5000, 0))
    }

    private fun ffmpeg(vararg args: String): String {
        // Standard error is merged into the output and read to the end before waitFor, so a full
        // pipe cannot stall the process. A non-zero exit fails with the output as the message.
        val p = ProcessBuilder(*args).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        assertEquals(out, 0, p.waitFor())
        return out
    }

    /** The codec_type of each stream, and the duration in seconds. */
    private fun probe(f: File): Pair<List<String>, Double> {
        // Without section names or keys, ffprobe prints one value per line: each stream's
        // codec_type, then the duration. The first line that parses as a number is taken as the
        // duration.
        val out = ffmpeg("ffprobe", "-v", "error", "-show_entries", "format=duration:stream=codec_type", "-of", "default=nw=1:nk=1", f.path).lines()
        return out.filter { it == "video" || it == "audio" } to out.first { it.toDoubleOrNull() != null }.toDouble()
    }

    private fun meanVolume(f: File) =
        Regex("mean_volume: (-?[0-9.]+) dB").find(ffmpeg("ffmpeg", "-i", f.path, "-af", "volumedetect", "-f", "null", "-"))!!.groupValues[1].toDouble()
}

/** The device's recorder when a take holds nothing usable: stop() throws. */
@Implements(MediaRecorder::class)
class ShortTakeRecorder : ShadowMediaRecorder() {
    /**
     * Every stop() throws, so every take on a phone under this shadow counts as too short.
     */
    @Implementation override fun stop(): Unit = throw RuntimeException("stop failed")
}

/** The phone's media store ("media"): the video rows the test gives, in the order given. */
class VideoStore : ContentProvider() {
    /**
     * Held statically, so rows set before the provider is registered are what every query returns.
     */
    companion object { var rows = listOf<Array<Any>>() }
    override fun onCreate() = true
    /**
     * Ignores projection, selection, arguments and sort: every row comes back, in the order given,
     * under these nine columns.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(arrayOf("_data", "_display_name", "date_added", "_id", "_size", "mime_type", "width", "height", "duration")).apply { rows.forEach { addRow(it) } }
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}
