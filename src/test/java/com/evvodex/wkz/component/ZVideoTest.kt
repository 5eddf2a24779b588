/*
 * Checks the "zvideo" component, WXPVideo, over a shadow media player. A relative url is resolved
 * against the page's bundle URL and played when autoPlay is set, and autoPlay and url start
 * playback in whichever order they arrive.
 */
package com.evvodex.wkz.component

import org.robolectric.RobolectricTestRunner
import com.evvodex.wkz.TestSupport
import com.evvodex.wkz.component.Host.advance
import com.evvodex.wkz.component.Host.create
import com.evvodex.wkz.component.Host.media
import com.evvodex.wkz.weex.component.zvideo.component.WXPVideo
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer.CURRENT_STATE_NORMAL
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer.CURRENT_STATE_PLAYING
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(RobolectricTestRunner::class)
class ZVideoTest {
    /** A relative url is resolved against the page's bundle URL and autoPlay plays it. */
    @Test
    fun relativeUrlPlaysWithAutoPlay() {
        val activity = TestSupport.weexActivity().get()
        // the bundle is <domain>/dist/app/<page>; "../" climbs one folder above the bundle's
        media(activity.mWXSDKInstance!!.bundleUrl.substringBefore("app/") + "clips/a.mp4")
        val video = create<WXPVideo>("zvideo", activity, mapOf("url" to "../clips/a.mp4", "autoPlay" to true))
        // 200 ms covers the 100 ms preparation delay that media() gives the file.
        advance(200)
        assertEquals(CURRENT_STATE_PLAYING, video.hostView.currentState)
    }

    /** Without autoPlay the url is only set up; turning autoPlay on starts it, and so does a url after autoPlay. */
    @Test
    fun autoPlayAndUrlInEitherOrder() {
        val activity = TestSupport.weexActivity().get()
        media("http://127.0.0.1:1/a.mp4")
        val first = create<WXPVideo>("zvideo", activity, mapOf("url" to "http://127.0.0.1:1/a.mp4"))
        advance(200)
        assertEquals(CURRENT_STATE_NORMAL, first.hostView.currentState)
        // autoPlay given as the string "true" is accepted as well as the boolean.
        first.updateProperties(mapOf("autoPlay" to "true"))
        advance(200)
        assertEquals(CURRENT_STATE_PLAYING, first.hostView.currentState)

        val second = create<WXPVideo>("zvideo", activity, mapOf("autoPlay" to true))
        second.updateProperties(mapOf("url" to "http://127.0.0.1:1/a.mp4"))
        advance(200)
        assertEquals(CURRENT_STATE_PLAYING, second.hostView.currentState)
    }
}
