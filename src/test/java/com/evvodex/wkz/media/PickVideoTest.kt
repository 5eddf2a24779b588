/*
 * Drives the page's pickVideo call through SelectMediaActivity and then VideoTrimmerActivity,
 * whose ffmpeg cut travels back through the picker to the page. Each test starts with one real 2
 * s, 320×240 MP4 on external storage, registered with the metadata shadow and as a video row, so
 * the picker lists it after the camera tile. Results are passed by hand: the trimmer's result goes
 * to the picker with back(), then the picker's goes to WeexActivity. The page's answer then
 * arrives on the looper and is awaited.
 */
package com.evvodex.wkz.media

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evvodex.wkz.R
import com.evvodex.wkz.TestSupport
import com.evvodex.wkz.media.MediaHost.answer
import com.evvodex.wkz.media.MediaHost.back
import com.evvodex.wkz.media.MediaHost.item
import com.evvodex.wkz.media.MediaHost.waitFor
import com.evvodex.wkz.ui.activity.ShortVideoRecorderActivity
import com.evvodex.wkz.ui.activity.WeexActivity
import com.evvodex.wkz.ui.activity.trim.VideoTrimmerActivity
import com.evvodex.wkz.weex.medialoader.SelectMediaActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** pickVideo through SelectMediaActivity and VideoTrimmerActivity. */
@RunWith(RobolectricTestRunner::class)
class PickVideoTest {
    /**
     * Holds the 2 s clip made in setUp; later steps copy it or remux it into other containers.
     */
    private lateinit var clip: File

    @Before fun setUp() {
        MediaHost.setUp()
        // The clip is made again for each test, and -y in video() overwrites the file.
        clip = MediaHost.video("DCIM/Camera/clip.mp4")
        // Registering the clip by path lets the app's MediaMetadataRetriever read its size,
        // length, MIME type and first frame.
        MediaHost.decodable(clip)
        // The row is dated 100 and holds the clip's real ffprobe length, so its tile badge shows
        // 00:02.
        MediaHost.row(EXTERNAL_CONTENT_URI, clip, "video/mp4", 100, 320, 240, MediaHost.durationMs(clip))
    }

    /** The page asks for a video; [ask] answers the permission dialogs; the picker opens on the camera tile and the clip ([n] tiles). */
    private fun picker(weex: WeexActivity, page: TestSupport.Answers, data: Map<String, Any>, n: Int = 2, ask: () -> Unit = {}): Triple<Intent, SelectMediaActivity, RecyclerView> {
        // ask runs between the call and reading the started activity, because the permission
        // requests come before the picker's intent.
        TestSupport.appModule(weex).pickVideo(data, page)
        ask()
        val intent = shadowOf(weex).nextStartedActivity
        val picker = Robolectric.buildActivity(SelectMediaActivity::class.java, intent).setup().get()
        val list = picker.findViewById<RecyclerView>(R.id.RecyclerView)
        // n counts the camera tile, so the default of 2 means the camera tile plus the clip.
        waitFor("the camera tile and the clip") { list.adapter!!.itemCount == n && list.childCount == n }
        return Triple(intent, picker, list)
    }

    /** Selects the clip, confirms, and returns the trimmer the picker opened. */
    private fun trimmer(picker: SelectMediaActivity, list: RecyclerView): Pair<Intent, VideoTrimmerActivity> {
        // Position 1 is the first media tile after the camera tile; newer rows come first, so it
        // is the clip as long as the clip has the latest date_added.
        item(list, 1).findViewById<View>(R.id.select).performClick()
        picker.findViewById<View>(R.id.sliding_confirm_layout).performClick()
        // The picker, not WeexActivity, starts the trimmer, so its intent is read from the
        // picker's shadow.
        val trim = shadowOf(picker).nextStartedActivity
        return trim to Robolectric.buildActivity(VideoTrimmerActivity::class.java, trim).setup().get()
    }

    @Test fun picksAndTrimsAVideo() {
        val weex = TestSupport.weexActivity().get()
        val page = TestSupport.Answers()
        // Video asks in a different order from images: storage write, storage read, camera, then
        // audio recording.
        val (intent, picker, list) = picker(weex, page, mapOf("maxTime" to 1)) {
            answer(weex, WRITE_EXTERNAL_STORAGE); answer(weex, READ_EXTERNAL_STORAGE); answer(weex, CAMERA); answer(weex, RECORD_AUDIO)
        }
        // maxTime is in seconds and reaches the picker as 1000 ms.
        assertEquals(1000L, intent.getLongExtra("LIMITED_TIME_LENGTH", 0))

        // the camera tile opens the recorder with the limit, which it shows
        item(list, 0).findViewById<View>(R.id.image).performClick()
        // The recorder is built from the intent the camera tile started, which carries the limit
        // it shows as 00:01.
        val record = shadowOf(picker).nextStartedActivity
        val recorder = Robolectric.buildActivity(ShortVideoRecorderActivity::class.java, record).setup().get()
        assertEquals("00:01", recorder.findViewById<TextView>(R.id.toTime).text)
        // a take the recorder left empty: the picker's waiting dialog goes and the picker stays
        shadowOf(picker).receiveResult(record, Activity.RESULT_OK, Intent().setData(Uri.fromFile(MediaHost.file("FireAdmin/recorderVideo/empty.mp4").apply { createNewFile() })))
        // The waiting dialog is already showing before any looper time passes, so it is raised
        // while the result is being delivered.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        waitFor("the waiting dialog dismissed") { !ShadowDialog.getLatestDialog().isShowing }
        assertTrue(!picker.isFinishing)

        val (trim, trimmer) = trimmer(picker, list)
        // The trimmer shows 00:01 for the 2 s clip, matching the 1 s limit from maxTime.
        assertEquals("00:01", trimmer.findViewById<TextView>(R.id.trimmer_duration).text)
        trimmer.findViewById<View>(R.id.trimmer_confirm).performClick()
        // The cut runs off the main thread, so waitFor keeps the looper going until the trimmer
        // finishes with its result.
        waitFor("ffmpeg trims") { trimmer.isFinishing }
        // The first entry of select_result is the path of the new cut.
        val cut = File(shadowOf(trimmer).resultIntent.getStringArrayListExtra("select_result")!![0])
        // The cut is a new file, so it must be registered before the picker and the page read its
        // metadata.
        MediaHost.decodable(cut)
        // Order matters: the trimmer's result goes to the picker first, which then finishes with
        // the result that back() hands to WeexActivity.
        back(picker, trim, trimmer)
        back(weex, intent, picker)
        waitFor("the page's answer") { page.values.isNotEmpty() }

        // time is in whole seconds (1 for the cut), and the thumbnail is a JPEG named after the
        // cut's path plus .jpg.
        val info = mapOf("size" to cut.length(), "time" to 1L, "width" to 320, "height" to 240, "thumb" to "file://$cut.jpg")
        assertEquals(mapOf("path" to "file://$cut", "info" to info), page.last)
        // The check accepts 900 to 1300 ms rather than exactly 1000, since the cut's length is
        // whatever ffmpeg produced.
        assertTrue(MediaHost.durationMs(cut) in 900..1300)
        // The thumbnail keeps the clip's 320 px width.
        assertEquals(320, BitmapFactory.decodeFile("$cut.jpg").width)
    }

    @Test fun otherFormatsAndCancels() {
        val weex = TestSupport.weexActivity().get()
        val page = TestSupport.Answers()
        // the storage dialog closed without an answer: the page is told to grant it
        TestSupport.appModule(weex).pickVideo(emptyMap(), page)
        // The storage request is answered RESULT_CANCELED with no data, as when the dialog closes
        // without a choice.
        shadowOf(weex).receiveResult(shadowOf(weex).nextStartedActivity, Activity.RESULT_CANCELED, null)
        assertEquals("获取存储权限失败,请赋予权限！", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(weex).nextStartedActivity)
        // From here on every permission is held, so picker() needs no ask.
        TestSupport.grant(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, CAMERA, RECORD_AUDIO)

        // a Matroska file handed back by the picker
        val mkv = MediaHost.file("DCIM/Camera/clip.mkv")
        // -c copy remuxes the clip into Matroska without re-encoding, so only the container
        // differs.
        MediaHost.run("ffmpeg", "-y", "-v", "error", "-i", clip.path, "-c", "copy", mkv.path)
        // Its MIME type from the retriever becomes video/x-matroska.
        MediaHost.decodable(mkv)
        // Only the picker's intent is kept; a result naming the mkv is delivered for it directly,
        // as if the picker had returned it.
        val (intent) = picker(weex, page, emptyMap())
        shadowOf(weex).receiveResult(intent, Activity.RESULT_OK, Intent().putStringArrayListExtra("select_result", arrayListOf(mkv.path)))
        // The page is answered once (with null, as the final check shows) and the format toast is
        // raised.
        waitFor("the page's answer") { page.values.size == 1 }
        assertEquals("仅支持MP4格式", ShadowToast.getTextOfLatestToast())

        // an hour-long video beside the clip: its badge counts the minutes on
        MediaHost.row(EXTERNAL_CONTENT_URI, clip.copyTo(MediaHost.file("DCIM/long.mp4"), true), "video/mp4", 50, 320, 240, 3_725_000)
        // There are now three tiles: the camera tile, the clip (date 100) and the copy (date 50).
        // The badge reads the row, not the file: the 2 s copy's row says 3,725,000 ms, which is
        // 3725 s or 62 min 5 s, shown as 62:05 with minutes not folded into hours.
        val (intent2, picker2, list) = picker(weex, page, emptyMap(), 3)
        assertEquals(listOf("00:02", "62:05"), (1..2).map { item(list, it).findViewById<TextView>(R.id.videoTime).text.toString() })

        // trimming cancelled, then the picker left: the page hears null
        val (trim, trimmer) = trimmer(picker2, list)
        // Without maxTime the trimmer's limit is 10000 ms.
        assertEquals(10000L, trim.getLongExtra("max_duration", 0))
        // Cancelling the trimmer returns to the picker, which stays open.
        trimmer.findViewById<View>(R.id.trimmer_cancel).performClick()
        back(picker2, trim, trimmer)
        assertTrue(!picker2.isFinishing)
        // Leaving the picker answers the page with null.
        picker2.findViewById<View>(R.id.layout_title_left).performClick()
        back(weex, intent2, picker2)
        waitFor("the page's answer") { page.values.size == 2 }
        // One null comes from the rejected mkv and one from this cancel.
        assertEquals(listOf(null, null), page.values)
    }
}
