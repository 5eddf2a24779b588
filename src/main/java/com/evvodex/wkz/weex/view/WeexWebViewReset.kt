/*
 * Adapts a WebView to Weex's IWebView interface. The component calls the load, navigation and
 * postMessage methods, and the clients set up in init turn WebView callbacks into calls on the
 * listeners it registered. getView returns a FrameLayout that holds the web view, with a centred
 * ProgressBar drawn above it. The bar appears on page start only after setShowLoading(true), and
 * it hides on every page finish.
 */
package com.evvodex.wkz.weex.view

import android.content.Context
import android.graphics.Bitmap
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.evvodex.wkz.weex.component.WeexWebReset
import com.google.gson.Gson
import com.taobao.weex.ui.view.IWebView

/**
 * The web view of the "appweb" component: a WebView with a loading indicator on top, reporting page
 * start, finish, title, progress and errors to the component's listeners.
 */
class WeexWebViewReset(context: Context) : IWebView {

    private val mWebView = WebView(context)
    private val mProgressBar = ProgressBar(context)
    /**
     * Holds both children; the progress bar is added second, so it is drawn over the page.
     */
    private val mRootView = FrameLayout(context)

    /**
     * Read at each page start, so a change takes effect on the next load rather than on one
     * already showing.
     */
    private var mShowLoading = false
    private var mOnErrorListener: IWebView.OnErrorListener? = null
    private var mOnPageListener: IWebView.OnPageListener? = null

    init {
        mRootView.addView(mWebView, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        mProgressBar.visibility = View.GONE
        mRootView.addView(mProgressBar, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        mWebView.settings.javaScriptEnabled = true
        mWebView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                if (mShowLoading) {
                    mProgressBar.visibility = View.VISIBLE
                }
                mOnPageListener?.onPageStart(url)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                // Hidden on finish whatever mShowLoading is, so turning loading off during a load
                // still clears the bar.
                mProgressBar.visibility = View.GONE
                // Passes the back and forward history as it stands after this load.
                mOnPageListener?.onPageFinish(url, view.canGoBack(), view.canGoForward())
            }

            // The old form hears only main-frame errors, and on every API level.
            @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
            override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                // The error code, description and url are not forwarded; the listener always gets
                // the same two strings.
                mOnErrorListener?.onError("error", "page error")
            }
        }
        mWebView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String?) {
                super.onReceivedTitle(view, title)
                mOnPageListener?.onReceivedTitle(title)
            }

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                val listener = mOnPageListener
                // Progress reaches only listeners of WeexWebReset's own OnPageListener type, which
                // declares onProgressChanged; plain IWebView listeners don't get it.
                if (listener is WeexWebReset.OnPageListener) {
                    listener.onProgressChanged(view, newProgress)
                }
            }
        }
    }

    override fun getView(): View = mRootView

    fun getWebView(): WebView = mWebView

    override fun destroy() {
        mWebView.destroy()
    }

    override fun loadUrl(url: String?) {
        // A null url is ignored.
        mWebView.loadUrl(url ?: return)
    }

    override fun loadDataWithBaseURL(data: String?) {
        // With a null base url the page's origin is about:blank, so relative urls in data don't
        // resolve against any site.
        mWebView.loadDataWithBaseURL(null, data ?: return, "text/html", "utf-8", null)
    }

    override fun reload() {
        mWebView.reload()
    }

    override fun goBack() {
        mWebView.goBack()
    }

    override fun goForward() {
        mWebView.goForward()
    }

    /** Dispatches a "message" event with msg (as JSON) as its data to the page's window. */
    override fun postMessage(msg: Any?) {
        // Gson turns msg into a JSON literal that is also valid JavaScript. A map becomes an
        // object, a string a quoted string and null the word null, so a map of "a" to 1 yields
        // data:{"a":1}.
        val data = Gson().toJson(msg)
        // evaluateJavascript must run on the UI thread; no result callback is given because the
        // return value isn't used.
        mWebView.evaluateJavascript(
                "(function(){window.dispatchEvent(new MessageEvent('message',{data:$data}));})()", null)
    }

    override fun setShowLoading(shown: Boolean) {
        mShowLoading = shown
    }

    /**
     * Each setter replaces the previous listener, and null turns those events off.
     */
    override fun setOnErrorListener(listener: IWebView.OnErrorListener?) {
        mOnErrorListener = listener
    }

    override fun setOnPageListener(listener: IWebView.OnPageListener?) {
        mOnPageListener = listener
    }

    // The appweb component sets no message listener: page messages are not bridged back.
    override fun setOnMessageListener(listener: IWebView.OnMessageListener?) {
    }
}
