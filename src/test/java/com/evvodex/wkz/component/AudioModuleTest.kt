/*
 * Drives the Weex "audio" module as a page would, over Robolectric's ShadowMediaPlayer, and checks
 * the state codes the page hears through its listener as well as the shared player's own state.
 * Each test builds a fresh activity and module and releases the process-wide MusicService player
 * first, so no player from an earlier test leaks in. stateList keeps only the "state" value of
 * each answer map, which lets the tests compare the sequence of codes directly.
 */
package com.evvodex.wkz.component

import com.evvodex.wkz.TestSupport
import com.evvodex.wkz.component.Host.advance
import com.evvodex.wkz.component.Host.media
import com.evvodex.wkz.weex.component.audio.module.WXMusicModule
import com.evvodex.wkz.weex.component.audio.service.MusicService
import com.taobao.weex.WXSDKEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AudioModuleTest {
    private val states = TestSupport.Answers()
    private val stateList get() = states.values.map { (it as Map<*, *>)["state"] }
    private lateinit var audio: WXMusicModule

    /** The "audio" module as the host hands it to a page that listens to its states. */
    @Before
    fun page() {
        val activity = TestSupport.weexActivity().get()
        // Builds the module through the class registered as "audio" rather than calling its
        // constructor, so a missing or different registration fails here.
        audio = (WXSDKEngine.getModuleClass("audio")!!.newInstance() as WXMusicModule).apply { mWXSDKInstance = activity.mWXSDKInstance }
        MusicService.getService().release() // the player is shared by the process
        audio.setListener(states)
    }

    /**
     * Queries isPlay through its own callback and returns the single answer, so these queries
     * never mix into the listener's state list.
     */
    private fun playing() = TestSupport.Answers().also { audio.isPlay(it) }.last

    /** Autoplay, progress, pause, seek, volume, completion and release, with the states the page hears. */
    @Test
    fun pagePlaysAudioAndHearsItsStates() {
        media("http://127.0.0.1:1/a.mp3", duration = 3000)
        audio.setUrl("http://127.0.0.1:1/a.mp3", true)
        assertEquals(listOf(1), stateList) // play requested
        // Moving the clock lets the shadow player finish its 100 ms preparation, which media() set
        // along with the 3000 ms length.
        advance(100)
        // prepared and started, first progress, then the progress timer's first tick, sent from its own thread
        assertTrue(TestSupport.idleUntil { stateList.size >= 4 })
        assertEquals(listOf(1, 2, 0, 2), stateList.take(4))
        assertEquals(true, playing())
        advance(1000)
        assertTrue(TestSupport.idleUntil { states.values.any { (it as Map<*, *>)["position"] as Int >= 1000 } })
        // 3000 is the length media() registered for a.mp3 at the top of the test.
        assertEquals(3000, (states.last as Map<*, *>)["duration"])

        audio.pause()
        assertEquals(false, playing())
        audio.seek(2000)
        assertEquals(true, playing())
        advance(10)
        assertTrue(5 in stateList) // seek done
        audio.volume(0.25f)
        // The shadow keeps the volume set on the player, so 0.25 showing up in leftVolume means
        // the module passed the value through unchanged.
        assertEquals(0.25f, shadowOf(MusicService.mPlayer).leftVolume)
        advance(1100)
        // After seeking to 2000 ms of a 3000 ms track, 1100 ms more carries playback past the end.
        assertTrue(3 in stateList) // completed

        audio.release()
        assertNull(MusicService.mPlayer)
        assertEquals(false, playing())
        // After release, play must send no new state, so the count of answers before and after
        // stays the same.
        val heard = states.values.size
        audio.play()
        assertEquals(heard, states.values.size)
    }

    /** Without autoplay nothing plays until play(); a new url replaces the prepared or playing one; errors reach the page. */
    @Test
    fun urlWithoutAutoPlayAnotherUrlAndError() {
        media("http://127.0.0.1:1/a.mp3")
        // b.mp3 reports an error, what 1 and extra -1004, 500 ms into playback.
        media("http://127.0.0.1:1/b.mp3").scheduleErrorAtOffset(500, 1, -1004)
        media("http://127.0.0.1:1/c.mp3")
        audio.setUrl("http://127.0.0.1:1/c.mp3", false)
        advance(200)
        val first = MusicService.mPlayer
        audio.setUrl("http://127.0.0.1:1/a.mp3", false) // the prepared player is released
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).state)
        advance(200)
        assertEquals(false, playing())
        // Preparing without autoplay sends no state at all, so the list stays empty until play().
        assertEquals(emptyList<Any>(), stateList)
        audio.play()
        assertEquals(true, playing())
        assertEquals(listOf(1), stateList)

        audio.setUrl("http://127.0.0.1:1/b.mp3", true)
        // Just after a new url with autoplay the player is not yet playing; only after the 1100 ms
        // advance is it playing on b.mp3.
        assertEquals(false, playing())
        advance(1100)
        assertEquals(DataSource.toDataSource("http://127.0.0.1:1/b.mp3"), shadowOf(MusicService.mPlayer).dataSource)
        assertEquals(true, playing())
        // 600 ms more passes the 500 ms error offset set for b.mp3.
        advance(600)
        assertTrue(4 in stateList) // error
        audio.release()
    }
}
