package com.evvodex.wkz.component

import android.graphics.Bitmap
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.evvodex.wkz.R
import com.evvodex.wkz.TestSupport
import com.evvodex.wkz.component.Host.advance
import com.evvodex.wkz.component.Host.create
import com.evvodex.wkz.component.Host.fired
import com.evvodex.wkz.component.Host.media
import com.evvodex.wkz.model.ShortVideo
import com.evvodex.wkz.ui.adapter.BaseHolder
import com.evvodex.wkz.ui.adapter.VideoListAdapter
import com.evvodex.wkz.weex.view.VideoListView
import com.evvodex.wkz.widget.SampleVideo
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer.CURRENT_STATE_NORMAL
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer.CURRENT_STATE_PLAYING
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StandInServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoListTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own server, stopped after
     * it.
     */
    private val server = StandInServer().start()
    private lateinit var list: VideoListView

    @After
    fun stop() = server.stop()

    /** One row as the page sends it; no key for a null. */
    private fun row(id: String?, uid: String?, title: String = "t", likes: Int = 0) = listOfNotNull(
        id?.let { "videoId" to it }, uid?.let { "cawnewsuid" to it }, "newstitle" to title, "pariseCount" to likes,
        "favoritCount" to "3", "playURL" to "${server.url()}$id.mp4", "author" to mapOf("id" to "a", "name" to "n", "profile" to "${server.url()}files/$id.png")).toMap()

    private fun feed(vararg rows: Map<String, Any>): VideoListAdapter {
        // Registers each row's playURL so the shadow player can prepare it; a row without videoId
        // registers null.mp4.
        rows.forEach { media("${server.url()}${it["videoId"]}.mp4") }
        list = create("videolist", TestSupport.weexActivity(domain = server.url()).get(), mapOf("items" to rows.toList()))
        advance(400)
        return list.hostView.adapter as VideoListAdapter
    }

    /**
     * Throws when the position has no bound holder, such as a page that was never laid out.
     */
    private fun page(i: Int) = list.hostView.findViewHolderForAdapterPosition(i)!!.itemView
    private fun tap(i: Int, id: Int) = page(i).findViewById<View>(id).performClick()
    private fun state(i: Int) = page(i).findViewById<SampleVideo>(R.id.video).currentState

    /** Waits out the 200 ms and the server's answer until [done]. */
    private fun answered(done: () -> Boolean) = advance(200).let { TestSupport.idleUntil(done = done) }

    /** The page's items play by page; settling, comment, portrait and like reach the page and the server. */
    @Test
    fun feedPlaysByPageAndTalksToPageAndServer() {
        val rows = feed(row("v1", "c1"), row("v2", "c2", likes = 4)).datas
        val first = page(0).findViewById<SampleVideo>(R.id.video)
        assertEquals(CURRENT_STATE_PLAYING, first.currentState)
        list.hostView.smoothScrollToPosition(1)
        advance(1500)
        // Once the smooth scroll settles, the first page is back to normal and the second plays:
        // playback follows the page in view.
        assertEquals(listOf(CURRENT_STATE_NORMAL, CURRENT_STATE_PLAYING), listOf(first.currentState, state(1)))
        tap(1, R.id.commentIv)
        tap(1, R.id.portrait)
        // Each event carries the index of the page it came from; videoChange comes from settling
        // on page 1.
        assertEquals(listOf("videoChange", "videoComment", "videoAuthor").map { it to mapOf("index" to 1) }, list.fired)

        tap(1, R.id.likeIv)
        assertTrue(answered { rows[1].isLiked })
        assertEquals(setOf("c2"), server.liked)
        // The shown count goes from the row's 4 to 5.
        assertEquals("5", page(1).findViewById<TextView>(R.id.likeCountTv).text.toString())
    }

    /** Rows without videoId or cawnewsuid are dropped; a later list updates shared rows in place and appends the rest;
     *  a reused row drops the earlier author's portrait; a drag on an empty list settles on no page. */
    @Test
    fun itemsDropIncompleteRowsAndMergeByVideoId() {
        File(server.filesDir(), "v1.png").outputStream().use { Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The second row lacks videoId and the third lacks cawnewsuid, so both are dropped,
        // leaving v1 and v3.
        val adapter = feed(row("v1", "c1"), row(null, "c0"), row("v2", null), row("v3", "c3"))
        assertEquals(listOf("v1", "v3"), adapter.datas.map(ShortVideo::videoId))
        val first = adapter.datas[0]
        // The new list keeps v1 and v3, drops the row whose videoId is empty and appends v4,
        // giving 3 items.
        list.updateProperties(mapOf("items" to listOf(row("v1", "c1", title = "new"), row("v3", "c3"), row("", "c"), row("v4", "c4"))))
        advance(50)
        assertEquals(listOf("v1", "v3", "v4"), adapter.datas.map(ShortVideo::videoId))
        // The same ShortVideo object for v1 is updated in place rather than replaced.
        assertSame(first, adapter.datas[0])
        assertEquals("new", first.newstitle)
        assertEquals(3, list.hostView.adapter!!.itemCount)

        // the recycler reuses the first row's view for v3, whose author's portrait fails to load: v1's author goes
        val portrait = page(0).findViewById<ImageView>(R.id.portrait)
        assertTrue(TestSupport.idleUntil { server.received("/files/v1.png").isNotEmpty() })
        // A condition that never holds makes idleUntil simply run the looper for the full 1000 ms
        // so the portrait load settles.
        TestSupport.idleUntil(1000) { false }
        val shown = portrait.drawable
        // Binding position 1's data, v3, onto position 0's holder reproduces the recycler reusing
        // that view.
        @Suppress("UNCHECKED_CAST") adapter.bindViewHolder(list.hostView.findViewHolderForAdapterPosition(0) as BaseHolder<ShortVideo>, 1)
        assertTrue(TestSupport.idleUntil { server.received("/files/v3.png").isNotEmpty() })
        TestSupport.idleUntil(1000) { false }
        assertNotSame(shown, portrait.drawable)

        // a list left with no row: a drag on it settles on no page
        assertEquals(0, feed(row(null, "c0")).itemCount)
        val t = SystemClock.uptimeMillis()
        // Down at y 300, a move to 100 and up at 100 make an upward drag of 200 px at x 100.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 300f, MotionEvent.ACTION_MOVE to 100f, MotionEvent.ACTION_UP to 100f))
            list.hostView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y, 0))
        advance(1000)
        assertTrue(list.fired.isEmpty())
    }

    /** Like then cancel; a quick second save tap replaces the pending one; a failed request leaves the row as it is;
     *  an answer for an id no row has is no failure. */
    @Test
    fun cancelsQuickTapsAndFailures() {
        val row = feed(row("v1", "c1", likes = 2)).datas[0]
        tap(0, R.id.likeIv)
        assertTrue(answered { row.isLiked })
        tap(0, R.id.likeIv)
        assertTrue(answered { !row.isLiked })
        // Like then unlike leaves the count at its starting 2, and the server saw two praise
        // requests for c1.
        assertEquals(2 to 2, row.pariseCount to server.received("/app/video/praise/c1").size)

        tap(0, R.id.saveIv)
        advance(100)
        // The second tap comes within 100 ms, so only one favorite request goes out and
        // favoritCount goes from 3 to 4.
        tap(0, R.id.saveIv)
        assertTrue(answered { row.isSaved })
        assertEquals(4 to 1, row.favoritCount to server.received("/app/video/favorite/c1").size)

        // The next praise request gets HTTP 500; the row must stay unliked with its count at 2.
        server.failNext("/app/video/praise/", 500)
        tap(0, R.id.likeIv)
        assertTrue(answered { list.model.errorLiveData.value != null })
        assertEquals(false to 2, row.isLiked to row.pariseCount)

        // an id sent with spaces round it: the server is asked for the trimmed id, which no row has; no failure follows
        feed(row("v9", " c9 "))
        tap(0, R.id.likeIv)
        assertTrue(answered { server.liked.contains("c9") })
        // Gives a late failure up to 1000 ms to appear before checking that none did.
        TestSupport.idleUntil(1000) { list.model.errorLiveData.value != null }
        assertNull(list.model.errorLiveData.value)
    }
}
