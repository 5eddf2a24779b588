/*
 * Drives the app module's pay entry point under Robolectric and checks what a PageAnswers callback
 * receives for each Alipay outcome and for an unknown pay type. Whether the Alipay client is
 * present is faked by installing package names into the shadow package manager. The PayTask result
 * status is set per test through a static hook and cleared after each test. Tests that expect an
 * asynchronous answer wait with await, while the dialog test idles the looper itself.
 */
package com.evvodex.wkz.social

import android.content.DialogInterface
import android.content.pm.PackageInfo
import com.alipay.sdk.app.PayTask
import com.evvodex.wkz.TestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PayTest {
    private val weex = TestSupport.weexActivity().get()
    private val module = TestSupport.appModule(weex)

    /**
     * The status is static on PayTask, so it must be cleared after every test or it would carry
     * into the next one.
     */
    @After fun unpaid() = PayTask.setTestResultStatus(null)

    private fun install(pkg: String) =
        shadowOf(TestSupport.app.packageManager).installPackage(PackageInfo().apply { packageName = pkg })

    private fun pay(data: Map<String, Any>) = PageAnswers().apply { module.pay(data, this) }

    /**
     * The order string is minimal, but the alipayAppOrder key must be present:
     * noOrderNoAnswerAndUnknownType shows that without it no answer ever comes.
     */
    private fun alipay() = pay(mapOf("type" to "alipay", "param" to mapOf("alipayAppOrder" to "app_id=1&biz_content=x")))

    @Test
    fun alipayPaysOffMainThread() {
        install("com.eg.android.AlipayGphone")
        PayTask.setTestResultStatus("9000")
        val a = alipay()
        // An empty list right after the call shows the answer is not delivered synchronously.
        assertTrue(a.values.isEmpty())
        assertTrue(a.await())
        assertEquals(mapOf("type" to "alipay", "success" to true), a.last)
        // onMain stays true only if every answer reached the page on the main looper.
        assertTrue(a.onMain)
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withoutAlipayAppTheDialogAnswersFailure() {
        // No client package is installed here, so the module shows an install dialog instead of
        // paying.
        val a = alipay()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("请安装最新版本的支付宝客户端，否则无法使用支付宝支付。", shadowOf(dialog).message)
        // Idling before the click proves the dialog alone sends nothing, and only the negative
        // button answers success false.
        TestSupport.idle()
        assertTrue(a.values.isEmpty())
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        TestSupport.idle()
        assertEquals(listOf(mapOf("type" to "alipay", "success" to false)), a.values)
    }

    @Test
    fun statusesGiveToastsAndFailure() {
        // The RC package name also counts as an installed client, because the statuses below reach
        // PayTask instead of the dialog.
        install("com.eg.android.AlipayGphoneRC")
        // 8000 gives the pending-confirmation toast, while 0 and an unrecognised "x" both give the
        // failure toast, and all three answer success false.
        for ((status, toast) in listOf("8000" to "支付待确认", "0" to "支付失败", "x" to "支付失败")) {
            PayTask.setTestResultStatus(status)
            val a = alipay()
            assertTrue(a.await())
            assertEquals(mapOf("type" to "alipay", "success" to false), a.last)
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
        // With no status set the answer is still failure, and the unchanged toast count shows this
        // case shows no toast.
        PayTask.setTestResultStatus(null)
        val toasts = ShadowToast.shownToastCount()
        val a = alipay()
        assertTrue(a.await())
        assertEquals(mapOf("type" to "alipay", "success" to false), a.last)
        assertEquals(toasts, ShadowToast.shownToastCount())
    }

    @Test
    fun noOrderNoAnswerAndUnknownType() {
        install("com.eg.android.AlipayGphone")
        PayTask.setTestResultStatus("9000")
        val none = pay(mapOf("type" to "alipay", "param" to mapOf("other" to "1")))
        // A short timeout is enough, since the missing order means no answer is expected at all.
        assertFalse(none.await(1000))
        // An unsupported type is answered as type "unknown" rather than echoing "unionpay", with
        // the unknown-method toast.
        val u = pay(mapOf("type" to "unionpay"))
        TestSupport.idle()
        assertEquals(listOf(mapOf("type" to "unknown", "success" to false)), u.values)
        assertEquals("未知支付方式", ShadowToast.getTextOfLatestToast())
    }
}
