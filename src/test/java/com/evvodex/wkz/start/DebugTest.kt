/*
 * Starts DebugActivity, which asks for READ_PHONE_STATE when it is created and fills its
 * debug_info text only after that permission is granted. answer plays the system's part: it checks
 * that only that permission was asked for, grants it in the shadow when the result is GRANTED, and
 * calls onRequestPermissionsResult with the request's own code. The key store is reset before each
 * test, so a stored domain cannot leak between tests.
 */
package com.evvodex.wkz.start

import android.Manifest.permission.READ_PHONE_STATE
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.widget.TextView
import com.evvodex.wkz.R
import com.evvodex.wkz.TestSupport
import com.evvodex.wkz.helper.UserInfoHelper
import com.evvodex.wkz.ui.activity.DebugActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The debug screen, after the phone-state permission. */
@RunWith(RobolectricTestRunner::class)
class DebugTest {
    @Before
    fun reset() = TestSupport.resetKeyStore()

    private fun info(activity: Activity) = activity.findViewById<TextView>(R.id.debug_info).text.toString()

    private fun answer(activity: Activity, result: Int) {
        val asked = shadowOf(activity).lastRequestedPermission!!
        assertEquals(listOf(READ_PHONE_STATE), asked.requestedPermissions.toList())
        // The grant comes before the callback, so any permission check made inside the callback
        // already sees it.
        if (result == PackageManager.PERMISSION_GRANTED) TestSupport.grant(READ_PHONE_STATE)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(result))
    }

    @Test
    fun showsDeviceAndAppFactsOncePhoneStateIsGranted() {
        // The stored domain is expected verbatim in the shown text.
        TestSupport.keyStore().put("DOMAIN_NAME", "http://127.0.0.1:9/")
        val debug = Robolectric.buildActivity(DebugActivity::class.java).setup().get()
        // Nothing is shown while the permission request is still pending.
        assertEquals("", info(debug))
        answer(debug, PackageManager.PERMISSION_GRANTED)
        val shown = info(debug)
        listOf(Build.MODEL, Build.PRODUCT, "Android " + Build.VERSION.RELEASE, "1.0 (1)", "http://127.0.0.1:9/",
            UserInfoHelper.customUUID).forEach { assertTrue("$it in $shown", shown.contains(it)) }
    }

    @Test
    fun asksAgainAfterRationaleAndSaysSoWhenDenied() {
        // While a rationale is due, a denial gets the plain not-granted toast.
        shadowOf(TestSupport.app.packageManager).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, true)
        val debug = Robolectric.buildActivity(DebugActivity::class.java).setup().get()
        answer(debug, PackageManager.PERMISSION_DENIED)
        assertEquals("未授予读取手机状态权限，无法显示调试信息", ShadowToast.getTextOfLatestToast())

        // The second answer reads lastRequestedPermission again, so the activity must have asked
        // anew after the first denial. Without a rationale, that denial is treated as permanent
        // and the toast points to settings.
        shadowOf(TestSupport.app.packageManager).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, false)
        answer(debug, PackageManager.PERMISSION_DENIED)
        assertEquals("读取手机状态权限被拒绝且不再询问，请在设置中开启", ShadowToast.getTextOfLatestToast())
        // After both denials the info text stays empty.
        assertEquals("", info(debug))
    }
}
