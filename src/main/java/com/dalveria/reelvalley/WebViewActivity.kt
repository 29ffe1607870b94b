/*
 * Makes one WebView the whole content of the activity, turns JavaScript on and loads the URL from
 * the intent's "url" extra; when that extra is absent, nothing is loaded and the view stays blank.
 */
package com.dalveria.reelvalley

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Shows the page of the "url" extra.
 */
class WebViewActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        // Links open in this view, not in the browser.
        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = true
        setContentView(webView)
        intent.getStringExtra("url")?.let { webView.loadUrl(it) }
    }
}
