/*
 * Shared Robolectric helpers for the tests: the running application, its KeyStore, granted
 * permissions, the main looper, and a WeexActivity started as the app starts it. weexActivity must
 * come before anything that reads the KeyStore in a test, because it clears the process cache and
 * seeds DOMAIN_NAME. idleUntil drains the looper in a polling loop so results from worker threads
 * arrive, and Answers records every value the native side passes back.
 */
package com.evvodex.wkz

import android.content.Intent
import android.os.Looper
import com.evvodex.wkz.ui.activity.WeexActivity
import com.evvodex.wkz.weex.module.AppModule
import com.evvodex.wkz.weex.util.KeyStore
import com.taobao.weex.bridge.JSCallback
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** What the tests share: the app, a page on a WeexActivity, the main looper, and the JS side's callbacks. */
object TestSupport {
    val app get() = RuntimeEnvironment.getApplication()

    /** KeyStore caches its SharedPreferences per process; each Robolectric test has a new app. */
    fun resetKeyStore() {
        // Nulling the static cache makes the next getInstance read this test's application
        // preferences instead of a store kept from an earlier test's app.
        KeyStore::class.java.getDeclaredField("mapKeyStores").apply { isAccessible = true }.set(null, null)
    }

    fun keyStore(): KeyStore = KeyStore.getInstance(app)

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /** A WeexActivity started as the app starts it, on [page] (the main page when null). */
    fun weexActivity(page: String? = null, data: String? = null, domain: String = "http://127.0.0.1:1/"): ActivityController<WeexActivity> {
        resetKeyStore()
        // Seeds the domain only when none is stored, so a domain already in this test's
        // preferences is kept.
        if (keyStore().get<String>("DOMAIN_NAME", "").isEmpty()) keyStore().put("DOMAIN_NAME", domain)
        val intent = Intent(app, WeexActivity::class.java)
        page?.let { intent.putExtra(WeexActivity.PAGE, it) }
        data?.let { intent.putExtra(WeexActivity.DATA, it) }
        return Robolectric.buildActivity(WeexActivity::class.java, intent).setup()
    }

    /** AppModule as the Weex host hands it to a page of [activity]. */
    fun appModule(activity: WeexActivity) = AppModule().apply { mWXSDKInstance = activity.mWXSDKInstance }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds (work on other threads posts back to it). */
    fun idleUntil(timeoutMs: Long = 15000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return true
            Thread.sleep(20)
        }
        // After the deadline it drains once more and reports done() as it then stands, so a result
        // posted at the very end still counts.
        idle()
        return done()
    }

    /** The JS side of a callback: keeps what the native side answers. */
    class Answers : JSCallback {
        val values = mutableListOf<Any?>()
        override fun invoke(data: Any?) { values += data }
        val last: Any? get() = values.lastOrNull()
        /**
         * Fails when no answer has arrived, since a null last value cannot be cast to a non-null
         * map.
         */
        @Suppress("UNCHECKED_CAST") val map: Map<String, Any?> get() = last as Map<String, Any?>
    }
}
