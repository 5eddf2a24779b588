/*
 * Shows one page in a WebView with JavaScript enabled.
 */
package com.evvodex.wkz.ui.activity

import android.os.Bundle
import android.view.KeyEvent
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.evvodex.wkz.R

/**
 * Shows the web page whose URL comes in the "web_tag" extra (AppModuleLogic openPage "web").
 * Links open inside the view; back goes back through the page history before closing.
 */
class WebActivity : AppCompatActivity() {

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        webView = findViewById(R.id.web_view)
        webView.settings.javaScriptEnabled = true
        // Without a WebViewClient, the WebView would hand clicked links to other apps.
        webView.webViewClient = WebViewClient()
        // Without the extra nothing is loaded, and the view stays blank.
        intent.getStringExtra("web_tag")?.let { webView.loadUrl(it) }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // When no history is left, the key falls through to super, which closes the activity as
        // usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
