/*
 * Drives navigation between pages through the app module on WeexActivity screens. openPage either
 * starts a Weex page for a result, starts a new-task Weex page, opens WebActivity, or hands a web
 * address to the system. toBack finishes a page with a result that the earlier page then handles.
 * Each test starts a local server before it runs and stops it after, and page() points the key
 * store's DOMAIN_NAME at that server so bundles can load. Results are delivered by hand: the start
 * intent the shadow recorded, and the finished page's result code and intent, are fed back to the
 * earlier page through receiveResult.
 */
package com.evvodex.wkz.nav

import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import com.evvodex.wkz.TestSupport
import com.evvodex.wkz.ui.activity.WebActivity
import com.evvodex.wkz.ui.activity.WeexActivity
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StandInServer

/** openPage, toBack, and the earlier page's handling of the result. */
@RunWith(RobolectricTestRunner::class)
class NavTest {
    private lateinit var server: StandInServer

    @Before
    fun start() {
        server = StandInServer().start()
    }

    @After
    fun stop() = server.stop()

    /**
     * Clears the key store before setting DOMAIN_NAME, so settings from an earlier page don't
     * carry over. A page counts as shown only once its weexView is attached to a parent, which
     * idleUntil waits for.
     */
    private fun page(name: String): WeexActivity {
        TestSupport.resetKeyStore()
        TestSupport.keyStore().put("DOMAIN_NAME", server.url())
        return TestSupport.weexActivity(name).get().also { p -> TestSupport.idleUntil { p.weexView?.parent != null } }
    }

    /**
     * Both flags together. Tests mask a started intent's flags with this value and compare, so
     * extra flags pass but a missing one fails.
     */
    private val newTask = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

    /**
     * Parses page data back into a map for comparison. Gson returns null for a null text.
     */
    private fun json(text: String?) = Gson().fromJson(text, Map::class.java)

    @Test
    fun pageOpensAnotherForResultAndItsToBackRefreshesTheEarlierPage() {
        val home = page("index.js")
        // The detail page is recorded as a start for a result, and the test pins request code 100
        // so that the result can be matched back.
        TestSupport.appModule(home).openPage("detail.js", mapOf("id" to "7"))
        val started = shadowOf(home).nextStartedActivityForResult
        assertEquals(100, started.requestCode)
        assertEquals(WeexActivity::class.java.name, started.intent.component!!.className)
        assertEquals("detail.js", started.intent.getStringExtra("page"))

        // Builds the detail page from the recorded intent, the way the system would launch it. Its
        // initData must be the map given to openPage, serialised to JSON.
        val detail = Robolectric.buildActivity(WeexActivity::class.java, started.intent).setup().get()
        TestSupport.idleUntil { detail.weexView?.parent != null }
        assertEquals(mapOf("id" to "7"), json(detail.mWXSDKInstance!!.initData))
        // onlyRefreshData asks the earlier page to refresh rather than reload. The checks after
        // receiveResult confirm that home keeps the very same instance and that param reached that
        // instance as refreshData.
        TestSupport.appModule(detail).toBack(mapOf("toBackPage" to "index.js", "onlyRefreshData" to "true", "param" to mapOf("from" to "detail")))
        assertTrue(detail.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(detail).resultCode)

        val instance = home.mWXSDKInstance
        shadowOf(home).receiveResult(started.intent, shadowOf(detail).resultCode, shadowOf(detail).resultIntent)
        assertSame(instance, home.mWXSDKInstance)
        assertEquals(mapOf("from" to "detail"), instance!!.refreshData)
    }

    @Test
    fun openPageOperations() {
        // No wait for the view here, because openPage only needs the activity to start others.
        val home = TestSupport.weexActivity("index.js").get()
        val module = TestSupport.appModule(home)
        // operate main opens the named page as the root of a fresh task, with the whole map passed
        // as the data extra.
        module.openPage("index.js", mapOf("operate" to "main", "tab" to "2"))
        shadowOf(home).nextStartedActivity.let {
            assertEquals(WeexActivity::class.java.name, it.component!!.className)
            assertEquals(newTask, it.flags and newTask)
            assertEquals("index.js", it.getStringExtra("page"))
            assertEquals(mapOf("operate" to "main", "tab" to "2"), json(it.getStringExtra("data")))
        }
        // operate web sends the address to WebActivity under web_tag.
        module.openPage("https://example.org/a", mapOf("operate" to "web"))
        shadowOf(home).nextStartedActivity.let {
            assertEquals(WebActivity::class.java.name, it.component!!.className)
            assertEquals("https://example.org/a", it.getStringExtra("web_tag"))
        }
        // toSys with a web address leaves the app through an ACTION_VIEW intent carrying that
        // address.
        module.openPage("https://example.org/b", mapOf("toSys" to "true"))
        shadowOf(home).nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://example.org/b", it.dataString)
        }
        // toSys on a page name that is not a web address is ignored, and the page opens as a Weex
        // page for a result. The same start also sits in the plain queue, which the next line
        // drains so that the empty-name check sees an empty queue.
        module.openPage("about.js", mapOf("toSys" to "true"))
        assertEquals("about.js", shadowOf(home).nextStartedActivityForResult.intent.getStringExtra("page"))
        shadowOf(home).nextStartedActivity
        // An empty page name starts nothing.
        module.openPage("", mapOf("operate" to "main"))
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun toBackWithoutTargetCancelsAndResultsReloadPassOnOrOpenANewTask() {
        val top = page("detail.js")
        // A toBack without toBackPage finishes the page with RESULT_CANCELED. The extra map plays
        // no part.
        TestSupport.appModule(top).toBack(mapOf("x" to "1"))
        assertTrue(top.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(top).resultCode)

        val home = page("index.js")
        // Acts as a page opened from this one coming back with the given JSON as its data extra.
        // Both start queues are drained first, so later nextStartedActivity calls see only what
        // the result handling itself starts.
        fun returnTo(page: WeexActivity, data: String) {
            TestSupport.appModule(page).openPage("detail.js", null)
            val request = shadowOf(page).nextStartedActivityForResult.intent
            shadowOf(page).nextStartedActivity
            shadowOf(page).receiveResult(request, Activity.RESULT_OK, Intent().putExtra("data", data))
        }
        val first = home.mWXSDKInstance
        // A result naming this page, without onlyRefreshData, rebuilds it: there is a new instance
        // whose initData is param, and the bundle is fetched from the server a second time.
        returnTo(home, """{"toBackPage":"index.js","param":{"k":"v"}}""")
        assertNotSame(first, home.mWXSDKInstance)
        assertEquals(mapOf("k" to "v"), json(home.mWXSDKInstance!!.initData))
        assertTrue(TestSupport.idleUntil { server.received("/dist/app/index.js").size == 2 && home.weexView?.parent != null })

        // The result handling reads the task's activity count. With 2 activities, a result meant
        // for another page is passed down by finishing with the same data.
        val activityManager = shadowOf(TestSupport.app.getSystemService(ActivityManager::class.java))
        activityManager.setTasks(listOf(ActivityManager.RunningTaskInfo().apply { numActivities = 2 }))
        val passOn = """{"toBackPage":"user/info.js"}"""
        returnTo(home, passOn)
        assertTrue(home.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(home).resultCode)
        assertEquals(passOn, shadowOf(home).resultIntent.getStringExtra("data"))

        // With one activity in the task there is nothing below to pass the result to, so the page
        // finishes and starts a Weex page as a new task instead.
        activityManager.setTasks(listOf(ActivityManager.RunningTaskInfo().apply { numActivities = 1 }))
        val only = page("index.js")
        returnTo(only, passOn)
        assertTrue(only.isFinishing)
        val fresh = shadowOf(only).nextStartedActivity
        assertEquals(newTask, fresh.flags and newTask)
        assertEquals(WeexActivity::class.java.name, fresh.component!!.className)
    }
}
