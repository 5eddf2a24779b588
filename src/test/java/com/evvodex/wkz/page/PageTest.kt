/*
 * Checks how WeexActivity gets and shows its page. The bundle is fetched from DOMAIN_NAME plus
 * dist/app/<page>, stored in FileCache and rendered; a waiting layout shows while the fetch is
 * out, and an error layout whose click retries shows when it fails. Each test serves files from a
 * temporary folder through the local server and clears the key store before starting. shownText
 * waits until either the rendered view is attached or the error view exists, then reads the first
 * TextView the page drew, and gives null when the error layout is showing.
 */
package com.evvodex.wkz.page

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.evvodex.wkz.R
import com.evvodex.wkz.TestSupport
import com.evvodex.wkz.ui.activity.WeexActivity
import com.evvodex.wkz.weex.util.cache.FileCache
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import stubserver.StandInServer
import java.io.File

/** A page's bundle fetched from DOMAIN_NAME, cached and shown; the waiting and error layouts; back. */
@RunWith(RobolectricTestRunner::class)
class PageTest {
    /**
     * In Kotlin, JUnit only finds a rule if the annotation is placed on the getter of a public
     * property.
     */
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var server: StandInServer

    @Before
    fun start() {
        server = StandInServer(tmp.root).start()
        TestSupport.resetKeyStore()
    }

    @After
    fun stop() = server.stop()

    /**
     * Writes a bundle into the served folder's dist/app path, creating parent folders for nested
     * names, and appends an empty module.exports line after the text.
     */
    private fun bundle(page: String, text: String) =
        File(tmp.root, "dist/app/$page").apply { parentFile!!.mkdirs() }.writeText("$text\nmodule.exports = {}\n")

    /** Created only: the fetch's answer is still on its way. */
    private fun created(page: String): ActivityController<WeexActivity> = Robolectric.buildActivity(WeexActivity::class.java,
        Intent(TestSupport.app, WeexActivity::class.java).putExtra(WeexActivity.PAGE, page)).create()

    private fun content(activity: WeexActivity): ViewGroup = activity.findViewById<FrameLayout>(R.id.weex_content)

    private fun shownText(activity: WeexActivity): String? {
        TestSupport.idleUntil { activity.weexView?.parent != null || activity.findViewById<View>(R.id.weex_no_data) != null }
        // Only an attached weexView counts. When the error layout is showing, this yields null.
        return ((activity.weexView?.takeIf { it.parent != null } as? ViewGroup)?.getChildAt(0) as? TextView)?.text?.toString()
    }

    private fun back(activity: WeexActivity) {
        // Sends a full press, down then up, as the key would arrive from a device.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun pageIsFetchedFromTheServerCachedAndShown() {
        bundle("detail.js", "Detail page")
        // The trailing slash is removed here, yet pageUrl still joins with exactly one slash; with
        // the slash kept, as in the next test, the result is the same. The activity therefore
        // supplies the separator itself when it is missing.
        TestSupport.keyStore().put("DOMAIN_NAME", server.url().removeSuffix("/"))
        // At creation the token is read from the tokenInfo JSON and stored as access_token, which
        // the check right after create confirms.
        TestSupport.keyStore().put("tokenInfo", """{"access_token":"tk-1"}""")
        val controller = created("detail.js")
        val activity = controller.get()
        // Straight after create, the content holds a group whose first child is a ProgressBar:
        // this is the waiting layout.
        assertTrue(content(activity).getChildAt(0).let { it is ViewGroup && it.getChildAt(0) is ProgressBar })
        assertEquals("tk-1", TestSupport.keyStore().get("access_token", ""))
        controller.start().resume().visible()
        assertEquals("Detail page", shownText(activity))
        assertEquals(server.url() + "dist/app/detail.js", activity.pageUrl)
        // Exactly one request reached the server.
        assertEquals(listOf("/dist/app/detail.js"), server.received("/").map { it.path })
        assertTrue(FileCache.getInstance().hasFileCache(activity.pageUrl))

        // For a page that is already cached, no waiting layout is added: the content is still
        // empty after create.
        val again = created("detail.js").get()
        assertEquals(0, content(again).childCount)
    }

    @Test
    fun failedFetchShowsTheErrorLayoutWhoseRetryLoadsAgainAndTheCacheStandsIn() {
        TestSupport.keyStore().put("DOMAIN_NAME", server.url())
        val controller = created("new.js")
        // There is no bundle on the server yet, so the fetch fails.
        val activity = controller.start().resume().visible().get()
        assertNull(shownText(activity))
        // pageUrl is set even though the fetch failed.
        assertEquals(server.url() + "dist/app/new.js", activity.pageUrl)
        assertNotNull(activity.findViewById(R.id.weex_no_data))

        bundle("new.js", "New page")
        // Clicking the error view fetches again, and this time it succeeds.
        activity.findViewById<View>(R.id.weex_no_data).performClick()
        assertEquals("New page", shownText(activity))

        // With the server down, a page that was cached still renders from FileCache, while a page
        // that never loaded falls back to the error layout.
        server.stop()
        assertEquals("New page", shownText(created("new.js").start().resume().visible().get()))
        val down = created("other.js").start().resume().visible().get()
        assertNull(shownText(down))
        assertNotNull(down.findViewById(R.id.weex_no_data))
    }

    @Test
    fun backGoesToThePageWhenInterceptedElseClosesAndLifecycleReachesTheInstance() {
        bundle("index.js", "Home")
        TestSupport.keyStore().put("DOMAIN_NAME", server.url())
        val controller = created("index.js").start().resume().visible()
        val page = controller.get()
        shownText(page)
        // Once interception is set, back reaches the page as a single toBack global event, and the
        // activity stays open.
        TestSupport.appModule(page).setInterceptBack()
        back(page)
        assertEquals(listOf("toBack"), page.mWXSDKInstance!!.globalEvents.map { it.key })
        assertFalse(page.isFinishing)

        // A page without interception closes on back.
        val plain = created("index.js").start().resume().visible().get()
        back(plain)
        assertTrue(plain.isFinishing)

        // The instance is captured before destroy. It must have seen the activity's resume, pause,
        // stop and destroy in that order.
        val instance = page.mWXSDKInstance!!
        controller.pause().stop().destroy()
        assertEquals(listOf("resume", "pause", "stop", "destroy"), instance.lifecycle)
    }
}
