/*
 * Runs the app under Robolectric and checks the registered Weex modules, Weex components and
 * notification channel first. It then launches WelcomeActivity and answers its permission request
 * through answer(), which marks permissions granted in the shadow package manager before calling
 * onRequestPermissionsResult. started() drains the activity's queue of started intents, so each
 * call consumes the intents it returns. reset() runs TestSupport.resetKeyStore before each test,
 * so each test reads DOMAIN_NAME from the same starting state. The last test builds new
 * WeexApplication instances and reads xUtils' debug flag to tell whether the main-process setup
 * ran.
 */
package com.evvodex.wkz.start

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Process
import android.widget.TextView
import com.evvodex.wkz.R
import com.evvodex.wkz.TestSupport
import com.evvodex.wkz.TestSupport.app
import com.evvodex.wkz.ui.activity.WeexActivity
import com.evvodex.wkz.ui.activity.WelcomeActivity
import com.evvodex.wkz.weex.application.WeexApplication
import com.taobao.weex.WXSDKEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.xutils.x
import stubserver.StandInServer

/** The app's setup, then the launcher's permission flow into the main page. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * The order matters: the first test compares this array, element by element, with what the
     * launcher requested.
     */
    private val permissions = arrayOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, READ_EXTERNAL_STORAGE,
        WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE)

    @Before
    fun reset() = TestSupport.resetKeyStore()

    private fun launcher() = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()

    /** The system's permission dialog answers what the activity asked last. */
    private fun answer(activity: Activity, result: Int) {
        // The !! fails the test if the activity made no permission request at all.
        val asked = shadowOf(activity).lastRequestedPermission!!
        // On a grant, the permissions are also marked granted in the shadow package manager, so
        // later permission checks agree with the result array.
        if (result == PackageManager.PERMISSION_GRANTED) TestSupport.grant(*asked.requestedPermissions)
        // Every requested permission gets the same result: five permissions answered with
        // PERMISSION_DENIED give [-1, -1, -1, -1, -1].
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { result })
    }

    /** The intents the app started (the system's permission dialog left out). */
    private fun started(activity: Activity) = generateSequence { shadowOf(activity).nextStartedActivity }
        .filter { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }.toList()

    @Test
    fun appSetsUpAndLauncherOpensTheMainPageOnceAllPermissionsAreGranted() {
        // Each registered name is resolved to its class; a name that was never registered maps to
        // null and fails the list comparison.
        assertEquals(listOf("AppModule", "WXPickersModule", "WXMusicModule"),
            listOf("AppModule", "picker", "audio").map { WXSDKEngine.getModuleClass(it)?.simpleName })
        assertEquals(listOf("WeexImage", "WeexImage", "WeexWebReset", "VideoListView", "WXPVideo"),
            listOf("img", "image", "appweb", "videolist", "zvideo").map { WXSDKEngine.getComponentClass(it)?.simpleName })
        // This check runs before any activity starts, so the channel can only come from the
        // application's own setup.
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("push"))

        // The server starts first so its URL can be stored before the launcher reads DOMAIN_NAME,
        // and the finally block stops it even when an assertion fails.
        val server = StandInServer().start()
        try {
            TestSupport.keyStore().put("DOMAIN_NAME", server.url())
            val welcome = launcher()
            assertEquals(permissions.toList(), shadowOf(welcome).lastRequestedPermission!!.requestedPermissions.toList())
            answer(welcome, PackageManager.PERMISSION_GRANTED)
            assertTrue(welcome.isFinishing)
            // single() also fails if the launcher started more than one intent.
            val opened = started(welcome).single()
            assertEquals(WeexActivity::class.java.name, opened.component!!.className)
            assertTrue(opened.getBooleanExtra("tag_launch", false))
            // A DOMAIN_NAME already stored is kept; the launcher writes the default only when none
            // is stored, as the second test shows.
            assertEquals(server.url(), TestSupport.keyStore().get("DOMAIN_NAME", ""))

            val page = Robolectric.buildActivity(WeexActivity::class.java, opened).setup().get()
            // The Weex view is attached asynchronously, so the test waits for it to get a parent
            // before it reads the page.
            assertTrue(TestSupport.idleUntil { page.weexView?.parent != null })
            // The page URL is the stored domain followed by the fixed bundle path
            // dist/app/index.js.
            assertEquals(server.url() + "dist/app/index.js", page.pageUrl)
            assertTrue(((page.weexView as android.view.ViewGroup).getChildAt(0) as TextView).text.startsWith("// Home"))
        } finally {
            server.stop()
        }
    }

    @Test
    fun launcherStoresTheSettingAsksAgainAfterRationaleAndClosesWhenDenied() {
        // One shadow package manager serves both launches; its rationale flag for every permission
        // decides which denial toast the launcher shows.
        val rationale = shadowOf(app.packageManager)
        permissions.forEach { rationale.setShouldShowRequestPermissionRationale(it, true) }
        val denied = launcher()
        // Nothing is stored after the reset, so the launcher writes the domain_name string
        // resource.
        assertEquals(app.getString(R.string.domain_name), TestSupport.keyStore().get("DOMAIN_NAME", ""))
        assertNotNull(shadowOf(denied).lastRequestedPermission)
        // When the rationale can still be shown, a denial gives the first toast, finishes the
        // launcher and starts nothing.
        answer(denied, PackageManager.PERMISSION_DENIED)
        assertEquals("权限被拒绝，无法使用", ShadowToast.getTextOfLatestToast())
        assertTrue(denied.isFinishing)
        assertEquals(emptyList<Intent>(), started(denied))

        // With the rationale flag off, a denial gets the second, different toast, and the launcher
        // still closes without starting anything.
        permissions.forEach { rationale.setShouldShowRequestPermissionRationale(it, false) }
        val neverAsk = launcher()
        answer(neverAsk, PackageManager.PERMISSION_DENIED)
        assertEquals("权限被拒绝且不再询问，请在设置中开启", ShadowToast.getTextOfLatestToast())
        assertTrue(neverAsk.isFinishing)
        assertEquals(emptyList<Intent>(), started(neverAsk))
    }

    /** A WeexApplication created in [process]: xUtils' debug switch tells whether the main-process setup ran. */
    private fun createAppIn(process: String): Boolean {
        // The channel is deleted first, so the assertion after onCreate proves that this instance
        // created it again.
        val manager = app.getSystemService(NotificationManager::class.java)
        manager.deleteNotificationChannel("push")
        // The shadow activity manager reports one process with this pid, so the running process
        // has the name given in process.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
            ActivityManager.RunningAppProcessInfo(process, Process.myPid(), null)))
        // The flag is set before onCreate, so createAppIn returns true only if onCreate cleared
        // it.
        x.Ext.setDebug(true)
        val created = WeexApplication()
        // attach is not public, so reflection calls it to give the new instance a base context
        // before onCreate, as the framework would.
        ReflectionHelpers.callInstanceMethod<Any>(created, "attach", ClassParameter.from(Context::class.java, app.baseContext))
        created.onCreate()
        // Either process sets the static application reference.
        assertSame(created, WeexApplication.application)
        assertNotNull(manager.getNotificationChannel("push"))
        return !x.isDebug()
    }

    @Test
    fun mainProcessSetsUpEverythingAnotherOnlyThePushChannel() {
        assertTrue(createAppIn(app.packageName))
        // A name with a ":channel" suffix still gets the push channel, but the debug flag stays
        // on.
        assertFalse(createAppIn(app.packageName + ":channel"))
    }
}
