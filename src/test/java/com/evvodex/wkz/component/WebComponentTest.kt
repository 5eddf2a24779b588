/*
 * Tests the "appweb" component, whose host view wraps a WebView. appweb creates it and runs one
 * successful page-load callback. It then swaps the WebView's internal provider for a proxy, so
 * getContentHeight returns contentHeight and getScale returns 2 while every other call goes to the
 * real engine. The tests drive the shadow's clients and compare the events the component fired.
 */
package com.evvodex.wkz.component

import android.view.ViewGroup
import android.webkit.WebView
import com.evvodex.wkz.TestSupport
import com.evvodex.wkz.component.Host.advance
import com.evvodex.wkz.component.Host.create
import com.evvodex.wkz.component.Host.fired
import com.evvodex.wkz.ui.activity.WeexActivity
import com.evvodex.wkz.weex.component.WeexWebReset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class WebComponentTest {
    private var contentHeight = 500
    private lateinit var activity: WeexActivity

    /** An "appweb" whose web view loads pages as the engine does, reporting [contentHeight] at scale 2. */
    private fun appweb(events: Set<String>): Pair<WeexWebReset, WebView> {
        activity = TestSupport.weexActivity().get()
        val web = create<WeexWebReset>("appweb", activity, events = events)
        // The WebView is the first child of the component's host view.
        val webView = (web.hostView as ViewGroup).getChildAt(0) as WebView
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        // mProvider is WebView's private backend field; replacing it changes what getContentHeight
        // and getScale report and leaves every other call as it was.
        val field = WebView::class.java.getDeclaredField("mProvider").apply { isAccessible = true }
        val engine = field.get(webView)
        val provider = Class.forName("android.webkit.WebViewProvider")
        field.set(webView, Proxy.newProxyInstance(provider.classLoader, arrayOf(provider)) { _, m, args ->
            when (m.name) {
                "getContentHeight" -> contentHeight
                "getScale" -> 2f
                else -> m.invoke(engine, *(args ?: emptyArray()))
            }
        })
        return web to webView
    }

    /**
     * Expected height in the page's 750-wide units: content height times scale 2, times 750 over
     * the screen width; on a screen 375 px wide, 500 would give 500 * 2 * 2 = 2000.
     */
    private fun height(px: Int) = px * 2f * (750 / activity.resources.displayMetrics.widthPixels.toFloat())

    /** src loads (resolved against the bundle), page events reach the page, height follows the content, actions act. */
    @Test
    fun pageLoadsAndHearsItsEvents() {
        val (web, webView) = appweb(setOf("pagestart", "pagefinish", "receivedtitle", "error"))
        web.updateProperties(mapOf("src" to "help/a.html"))
        // A relative src resolves against the folder of the page's bundle URL.
        val url = activity.mWXSDKInstance!!.bundleUrl.substringBeforeLast("/") + "/help/a.html"
        // The pushed history entry is what canGoBack reads later: after b.html is pushed it
        // reports true.
        shadowOf(webView).pushEntryToHistory(url)
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        advance(150)
        assertEquals(listOf(
            "pagestart" to mapOf("url" to url),
            "receivedtitle" to mapOf("title" to webView.title),
            "pagefinish" to mapOf("url" to url, "canGoBack" to false, "canGoForward" to false),
            "contentheight" to mapOf("height" to height(500))), web.fired)
        contentHeight = 800
        // Progress 100 prompts a new height report, now for 800.
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 100)
        advance(150)
        assertEquals("contentheight" to mapOf("height" to height(800)), web.fired.last())

        web.updateProperties(mapOf("src" to "http://127.0.0.1:1/b.html"))
        shadowOf(webView).pushEntryToHistory("http://127.0.0.1:1/b.html")
        advance(150)
        assertEquals("pagefinish" to mapOf("url" to "http://127.0.0.1:1/b.html", "canGoBack" to true, "canGoForward" to false),
            web.fired.last { it.first == "pagefinish" })
        web.setAction("goBack")
        web.setAction("goForward")
        web.setAction("reload")
        web.setAction("close")
        // close is not counted here; each of the three navigation actions reached the WebView
        // exactly once.
        assertEquals(listOf(1, 1, 1), shadowOf(webView).run { listOf(goBackInvocations, goForwardInvocations, reloadInvocations) })

        shadowOf(webView).webViewClient.onReceivedError(webView, -2, "net::ERR_FAILED", url)
        // The error event carries a fixed message, not the WebView's own description.
        assertEquals("error" to mapOf("type" to "error", "errorMsg" to "page error"), web.fired.last())

        web.updateProperties(mapOf("value" to "<p>hi</p>"))
        // A fragment value is wrapped into an html document with a viewport meta tag and loaded
        // with no base URL; a value that is already a document goes through unchanged.
        shadowOf(webView).lastLoadDataWithBaseURL.run {
            assertEquals(null, baseUrl)
            assertTrue(data.startsWith("<html><head><meta name='viewport'") && data.endsWith("<body><p>hi</p></body></html>"))
        }
        web.updateProperties(mapOf("value" to "<html><body>x</body></html>"))
        assertEquals("<html><body>x</body></html>", shadowOf(webView).lastLoadDataWithBaseURL.data)
    }

    /** Events the page does not listen to are not sent, and with autoHeight off no height is. */
    @Test
    fun unheardEventsAndAutoHeightOff() {
        val (web, webView) = appweb(emptySet())
        web.updateProperties(mapOf("autoHeight" to false, "src" to "http://127.0.0.1:1/a.html"))
        advance(150)
        shadowOf(webView).webViewClient.onReceivedError(webView, -2, "net::ERR_FAILED", "http://127.0.0.1:1/a.html")
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 100)
        advance(150)
        // Nothing fires: the error is not listened to, and autoHeight false stops contentheight.
        assertEquals(emptyList<Any>(), web.fired)
    }
}
