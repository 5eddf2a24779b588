/*
 * Tests picking and recording audio end to end. A page calls AppModule.pickAudio or recordVoice,
 * the permission prompts are answered through MediaHost, and the started SelectMediaActivity or
 * VoiceRecordActivity is built from the captured intent, driven through its views and then closed
 * so its result reaches the page's callback. Each test starts from MediaHost.setUp and a fake
 * microphone that produces a sine tone at wall-clock pace. Recordings therefore have a real
 * length, and the encoding thread must be joined before the mp3 is inspected.
 */
package com.evvodex.wkz.media

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.media.AudioRecord
import android.os.Looper
import android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evvodex.wkz.R
import com.evvodex.wkz.TestSupport
import com.evvodex.wkz.media.MediaHost.answer
import com.evvodex.wkz.media.MediaHost.back
import com.evvodex.wkz.media.MediaHost.field
import com.evvodex.wkz.media.MediaHost.item
import com.evvodex.wkz.media.MediaHost.waitFor
import com.evvodex.wkz.weex.medialoader.SelectMediaActivity
import com.evvodex.wkz.weex.medialoader.pcmmp3.VoiceRecord
import com.evvodex.wkz.weex.medialoader.pcmmp3.VoiceRecordActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.math.PI
import kotlin.math.sin

/** pickAudio through SelectMediaActivity, and recordVoice through VoiceRecordActivity into an mp3. */
@RunWith(RobolectricTestRunner::class)
class AudioTest {
    @Before fun setUp() {
        MediaHost.setUp()
        // The microphone: a 440 Hz tone, delivered in real time.
        ShadowAudioRecord.setSourceProvider { rec: AudioRecord ->
            object : ShadowAudioRecord.AudioRecordSource {
                var n = 0L
                override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                    // Sample n of a 440 Hz sine at amplitude 8000 within the 16-bit range; at
                    // 16000 Hz one cycle spans about 36 samples.
                    for (i in 0 until size) a[off + i] = (8000 * sin(2 * PI * 440 * n++ / rec.sampleRate)).toInt().toShort()
                    // Sleeping size over sampleRate seconds makes a read of 1600 samples at 16000
                    // Hz take 100 ms, so a take's length follows real time.
                    Thread.sleep(size * 1000L / rec.sampleRate)
                    return size
                }
            }
        }
    }

    /** A page's pickAudio({}) with every permission granted, up to the picker listing one song. */
    private class Pick {
        val weex = TestSupport.weexActivity().get()
        val page = TestSupport.Answers()
        val intent: Intent
        val picker: SelectMediaActivity
        val list: RecyclerView
        val confirm: View

        init {
            TestSupport.appModule(weex).pickAudio(emptyMap(), page)
            // The three permission prompts are answered in this order, each as granted.
            answer(weex, READ_EXTERNAL_STORAGE); answer(weex, WRITE_EXTERNAL_STORAGE); answer(weex, RECORD_AUDIO)
            intent = shadowOf(weex).nextStartedActivity
            picker = Robolectric.buildActivity(SelectMediaActivity::class.java, intent).setup().get()
            list = picker.findViewById(R.id.RecyclerView)
            // Both the adapter count and the laid-out child count must reach 1, so item(list, 0)
            // has a view.
            waitFor("the mp3 listed") { list.adapter!!.itemCount == 1 && list.childCount == 1 }
            confirm = picker.findViewById(R.id.sliding_confirm_layout)
        }

        /** Chooses the list's first entry and hands the picker's answer to the page. */
        fun chooseFirst(): Any? {
            item(list, 0).findViewById<View>(R.id.select).performClick()
            confirm.performClick()
            // The page's answer is only expected after this step, which is why the wait follows
            // it.
            back(weex, intent, picker)
            waitFor("the page's answer") { page.values.isNotEmpty() }
            return page.last
        }
    }

    /** The recorder's current encoding thread. */
    private fun recording() = VoiceRecord::class.java.getDeclaredField("voiceRecord").apply { isAccessible = true }.get(null) as Thread?

    /** Waits for the recorder's encoding thread to finish the mp3. */
    private fun mp3Written() = recording()?.join(5000)

    @Test fun picksAnAudioFileOrOffersToRecord() {
        val song = MediaHost.audio("Music/song.mp3", 1.5)
        // A wav row is inserted too, yet Pick waits for exactly one listed item, so only the mp3
        // is expected in the picker.
        MediaHost.row(EXTERNAL_CONTENT_URI, song, "audio/mpeg", 100, duration = 1500)
        MediaHost.row(EXTERNAL_CONTENT_URI, MediaHost.audio("Music/tune.wav", 1.0), "audio/wav", 200)
        val pick = Pick()
        assertEquals("song.mp3", item(pick.list, 0).findViewById<TextView>(R.id.name).text)

        // with nothing selected the button records
        assertEquals("录音" to View.VISIBLE, pick.picker.findViewById<TextView>(R.id.sliding_confirm_text).text to pick.confirm.visibility)
        // With nothing selected the confirm button opens VoiceRecordActivity instead of answering
        // the page.
        pick.confirm.performClick()
        assertEquals(VoiceRecordActivity::class.java.name, shadowOf(pick.picker).nextStartedActivity.component!!.className)

        // The answer carries a file URL, the file size and the duration in ms as MediaHost
        // measures it.
        assertEquals(mapOf("path" to "file://$song", "info" to mapOf("size" to song.length(), "time" to MediaHost.durationMs(song))), pick.chooseFirst())
    }

    @Test fun listsATakeRecordedFromThePickerBesideOneSong() {
        MediaHost.row(EXTERNAL_CONTENT_URI, MediaHost.audio("Music/song.mp3", 1.5), "audio/mpeg", 100, duration = 1500)
        val pick = Pick()
        pick.confirm.performClick()
        val record = shadowOf(pick.picker).nextStartedActivity
        val recorder = Robolectric.buildActivity(VoiceRecordActivity::class.java, record).setup().get()
        val button = recorder.field<View>("recorderPlayStop")
        button.performClick()
        // About 1.2 s of real time at the fake microphone's pace before the second click stops the
        // take.
        Thread.sleep(1200)
        button.performClick()
        mp3Written()
        // stopped before the screen stored any level: the take still plays back to the end
        shadowOf(Looper.getMainLooper()).idle()
        button.performClick()
        waitFor("the playback ends") { recorder.field<TextView>("effectShowState").text == "已录制" }
        recorder.field<View>("toConfirm").performClick()
        back(pick.picker, record, recorder)
        val take = File(recorder.field<String>("voiceFilePath"))
        // The new take is listed before the song, so the list grows to 2 with the take at position
        // 0.
        waitFor("the take listed first") { pick.list.adapter!!.itemCount == 2 && pick.list.childCount == 2 }
        assertEquals(take.name, item(pick.list, 0).findViewById<TextView>(R.id.name).text)

        assertEquals(mapOf("path" to "file://$take", "info" to mapOf("size" to take.length(), "time" to MediaHost.durationMs(take))), pick.chooseFirst())
    }

    @Test fun recordsVoiceToMp3WithinTheLimit() {
        val weex = TestSupport.weexActivity().get()
        val page = TestSupport.Answers()
        // limit 1 arrives as 1000 ms in LIMITED_TIME_LENGTH, and quality 2 as VOICE_QUALITY.
        TestSupport.appModule(weex).recordVoice(mapOf("limit" to 1, "quality" to 2), page)
        answer(weex, RECORD_AUDIO); answer(weex, WRITE_EXTERNAL_STORAGE)
        val intent = shadowOf(weex).nextStartedActivity
        assertEquals(1000L to 2, intent.getLongExtra("LIMITED_TIME_LENGTH", 0) to intent.getIntExtra("VOICE_QUALITY", 0))
        val screen = Robolectric.buildActivity(VoiceRecordActivity::class.java, intent).setup().get()
        val button = screen.field<View>("recorderPlayStop")
        val state = screen.field<TextView>("effectShowState")

        button.performClick()
        assertEquals("录音中", state.text)
        // Waits for the state text to change, which here happens when the 1000 ms limit is
        // reached.
        waitFor("the limit stops the recording") { state.text == "已录制" }
        mp3Written()
        val mp3 = File(screen.field<String>("voiceFilePath"))
        val probe = MediaHost.probe(mp3)
        // Expects a mono 16000 Hz mp3 at a bit rate of 16000.
        assertEquals(listOf("mp3", "mp3", "16000", "1", "16000"), listOf("format_name", "codec_name", "sample_rate", "channels", "bit_rate").map { probe[it] })
        val ms = MediaHost.durationMs(mp3)
        // The limit is one second, but with input paced by the wall clock any length from 1 to 4 s
        // passes.
        assertTrue("$ms ms", ms in 1000..4000)

        button.performClick() // plays it back to the end
        assertEquals("播放中", state.text)
        waitFor("the playback ends") { state.text == "已录制" }
        screen.field<View>("toConfirm").performClick()
        back(weex, intent, screen)
        // recordVoice answers in whole seconds, ms / 1000, while the picker's answers carry the
        // duration in ms.
        assertEquals(mapOf("path" to "file://$mp3", "info" to mapOf("size" to mp3.length(), "time" to ms / 1000)), page.last)
    }

    @Test fun aSecondStartWhileTheFirstIsStartingIsRefused() {
        val codes = mutableListOf<Int>()
        val listener = object : VoiceRecord.VoiceRecordCallBack {
            override fun decibel(db: Double) {}
            override fun callBack(code: Int, msg: String) { synchronized(codes) { codes += code } }
        }
        val (first, second) = MediaHost.file("Music/first.mp3").path to MediaHost.file("Music/second.mp3").path
        VoiceRecord.startRecord(first, 2, listener)
        // The second start comes straight after the first, and is expected to answer
        // RECORD_LAST_TIME_NO_STOP.
        VoiceRecord.startRecord(second, 2, listener)
        val thread = recording()!!
        // codes may be filled from another thread, so both the writes in the callback and this
        // read lock on it.
        assertTrue(synchronized(codes) { VoiceRecord.VoiceRecordCallBack.RECORD_LAST_TIME_NO_STOP in codes })
        VoiceRecord.stopRecord()
        // After stopRecord the first recording's thread must end within 5 s.
        thread.join(5000)
        assertTrue(!thread.isAlive)
    }

    @Test fun deniedMicrophoneAndCancel() {
        val weex = TestSupport.weexActivity().get()
        val page = TestSupport.Answers()
        TestSupport.appModule(weex).recordVoice(emptyMap(), page)
        // Denying the microphone shows a toast and starts no activity.
        answer(weex, RECORD_AUDIO, grant = false)
        assertEquals("获取录音权限失败,请赋予权限！", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(weex).nextStartedActivity)
        // the dialog closed without an answer: the same message
        TestSupport.appModule(weex).recordVoice(emptyMap(), page)
        // A cancelled result from the permission dialog shows the same toast, the second one
        // shown.
        shadowOf(weex).receiveResult(shadowOf(weex).nextStartedActivity, Activity.RESULT_CANCELED, null)
        assertEquals(2, ShadowToast.shownToastCount())
        assertNull(shadowOf(weex).nextStartedActivity)

        TestSupport.grant(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE)
        TestSupport.appModule(weex).recordVoice(emptyMap(), page)
        val intent = shadowOf(weex).nextStartedActivity
        // With no options passed the intent carries no extras.
        assertTrue(intent.extras == null || intent.extras!!.isEmpty)
        val screen = Robolectric.buildActivity(VoiceRecordActivity::class.java, intent).setup().get()
        screen.field<View>("toBack").performClick()
        back(weex, intent, screen)
        // Backing out answers the page with a single null.
        assertEquals(listOf(null), page.values)
    }
}
