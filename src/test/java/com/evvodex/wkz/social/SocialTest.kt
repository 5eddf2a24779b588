/*
 * Defines PageAnswers, the JSCallback that the payment and social tests hand to the module, and
 * checks share and login through the module and ShareSdkUtil. With no client apps installed, every
 * share answers state -1 and every login answers result 1. The tests therefore check which type
 * each answer carries and that it arrives on the main looper. share and auth block in await until
 * the first answer arrives.
 */
package com.evvodex.wkz.social

import android.os.Looper
import com.evvodex.wkz.TestSupport
import com.evvodex.wkz.weex.util.ShareSdkUtil
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import com.taobao.weex.bridge.JSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The page's callback: keeps the answers, as numbers made Int, and whether each came on the main thread. */
class PageAnswers : JSCallback {
    val values = mutableListOf<Map<String, Any?>>()
    var onMain = true
    override fun invoke(data: Any?) {
        // Once a single call comes from another thread, onMain stays false for good.
        onMain = onMain && Looper.myLooper() == Looper.getMainLooper()
        // Numbers become Int so tests can compare them with plain int literals whatever numeric
        // type the module sends. A payload that is not a map, or a key that is not a String,
        // throws here.
        values += (data as Map<*, *>).entries.associate { (k, v) -> k as String to if (v is Number) v.toInt() else v }
    }
    val last get() = values.lastOrNull()
    /**
     * Returns the result of TestSupport.idleUntil for a non-empty list, and the tests treat false
     * as no answer within the timeout.
     */
    fun await(timeoutMs: Long = 15000) = TestSupport.idleUntil(timeoutMs) { values.isNotEmpty() }
}

@RunWith(RobolectricTestRunner::class)
class SocialTest {
    private val weex = TestSupport.weexActivity().get()
    private val module = TestSupport.appModule(weex)

    private fun share(type: Any?) = PageAnswers().apply {
        // The type is passed as given, either a String or an Int, so both forms can be checked.
        module.socialShare(mapOf("title" to "t", "content" to "c", "image" to "", "url" to "http://127.0.0.1/x", "type" to type), this)
        await()
    }

    private fun auth(data: Map<String, Any>) = PageAnswers().apply { module.socialAuth(data, this); await() }

    @Test
    fun shareAndLoginAnswerNoClientApp() {
        val s = share("4")
        assertEquals(mapOf("type" to 4, "state" to -1), s.last)
        val a = auth(mapOf("type" to "2", "sso" to "true"))
        assertEquals(mapOf("type" to 2, "result" to 1), a.last)
        assertTrue(s.onMain && a.onMain)
    }

    @Test
    fun shareGoesToThePlatformOfItsType() {
        // Each type from 2 to 5 is echoed back, here given as an Int.
        for (t in 2..5) assertEquals(mapOf("type" to t, "state" to -1), share(t).last)
        // A type outside 2 to 5, whether the numeric "9" or the non-numeric "qq", answers type 0.
        assertEquals(mapOf("type" to 0, "state" to -1), share("9").last)
        assertEquals(mapOf("type" to 0, "state" to -1), share("qq").last)
    }

    @Test
    fun loginPlatformsAndOtherTypes() {
        val names = mutableListOf<String?>()
        val l = object : PlatformActionListener {
            override fun onComplete(p: Platform?, a: Int, r: HashMap<String, Any>?) {}
            // Only errors are recorded, since without client apps every login is expected to fail.
            override fun onError(p: Platform?, a: Int, t: Throwable?) { names += p?.name }
            override fun onCancel(p: Platform?, a: Int) {}
        }
        for (t in listOf(2, 3, 4)) ShareSdkUtil.thirdPartyLogin(weex, t, true, l)
        TestSupport.idleUntil { names.size == 3 }
        // A set is used because the three errors may arrive in any order, and one of the three
        // types yields a null platform name.
        assertEquals(setOf("QQ", "Wechat", null), names.toSet())
        assertEquals(mapOf("type" to 4, "result" to 1), auth(mapOf("type" to "4")).last)
        // Without a type, the login answers as type 3.
        assertEquals(mapOf("type" to 3, "result" to 1), auth(mapOf("sso" to "false")).last)
    }
}
