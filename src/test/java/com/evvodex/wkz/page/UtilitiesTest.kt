/*
 * Loads one page from the local server, then calls its app-module utilities one after another.
 * getCachePath answers with a file URL to the cache's js folder, where the fetched bundle now
 * lives. fireGlobalEvent reaches the page instance, and weexLog writes under the weex_ tag.
 * Pausing a page records a begin and end pair in StatService.
 */
package com.evvodex.wkz.page

import com.evvodex.wkz.TestSupport
import com.tencent.stat.StatService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import stubserver.StandInServer
import java.io.File
import java.net.URI

/** The page utilities getCachePath, fireGlobalEvent, weexLog, and the page-view statistics. */
@RunWith(RobolectricTestRunner::class)
class UtilitiesTest {
    @Test
    fun pageGetsItsCachePathFiresEventsLogsAndIsCounted() {
        // PAGES is read statically and so outlives a single test; clearing it first keeps only
        // this test's entries.
        StatService.PAGES.clear()
        val server = StandInServer().start()
        try {
            val controller = TestSupport.weexActivity("user/info.js", domain = server.url())
            val page = controller.get()
            TestSupport.idleUntil { page.weexView?.parent != null }
            val module = TestSupport.appModule(page)

            val answers = TestSupport.Answers()
            module.getCachePath(answers)
            val cachePath = answers.last.toString()
            assertEquals("file://" + TestSupport.app.cacheDir.absolutePath + "/js/", cachePath)
            // The bundle sits under the cache folder at its page path, user/info.js.
            assertTrue(File(URI(cachePath).path, "user/info.js").isFile)

            module.fireGlobalEvent("refresh", mapOf("id" to "3"))
            val event = page.mWXSDKInstance!!.globalEvents.last()
            assertEquals("refresh" to mapOf("id" to "3"), event.key to event.value)

            module.weexLog("page says hi")
            assertEquals("page says hi", ShadowLog.getLogsForTag("weex_").last().msg)

            controller.pause()
            TestSupport.weexActivity("https://example.org/list?id=3").pause()
            // Names in the statistics drop the .js suffix from page names and the query from web
            // addresses, so user/info.js becomes user/info and list?id=3 becomes list.
            assertEquals(listOf("begin:user/info", "end:user/info", "begin:https://example.org/list", "end:https://example.org/list"),
                StatService.PAGES.toList())
        } finally {
            server.stop()
        }
    }
}
