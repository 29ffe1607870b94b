/*
 * Extends the texture-rendering WebView to show the given HTML at baseURL and to route selected
 * network requests through a disk cache and a byte-replacing filter. interceptRequest handles only
 * URLs whose path ends in an allowedToCache suffix. It serves a cached copy, or it downloads the
 * resource, wraps game.js in one ReplacingInputStream per replacementMap pair, and tees the result
 * into WebCaching, so the stored copy is already patched. Page scripts reach native code through
 * the _host interface, and the external callbacks report patching progress.
 */
package com.dalveria.reelvalley

import android.app.Activity
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.perf.network.FirebasePerfUrlConnection

import java.io.InputStream
import java.net.URL
import java.net.URLConnection

class SlotWebView(
    activity: Activity,
    data: String?,
    baseURL: String?,
    val replacementMap: List<String>,
    public var mW: Int,
    public var mH: Int,
    tex: Int
) : RTTWebView(activity, mW, mH, tex) {
    companion object {
        const val TAG = "NIM_WEB_VIEW"
        const val CTAG = "NIM_WEB_VIEW_CONSOLE"
        val allowedToCache = listOf(
            "game.js",
            "game_messenger.js",
            ".psp", 
            "html5.js",
            "launcher.js",
            "external.js",
            "game_runner.js",
            "jquery.min.js"
        )
    }

    init {
        // Exposes m to page scripts as _host.m; JavascriptInterface methods run on a WebView
        // background thread, not on the UI thread.
        addJavascriptInterface(this, "_host")
        Log.i(TAG, "SlotWebView()")
        webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                Log.i(CTAG, "console: " + consoleMessage.message())
                return true
            }
        }
        webViewClient = object : WebViewClient() {

            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? {
                return interceptRequest(request)
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                Log.i(TAG, "onReceivedError ${request.url.toString()} err ${error.description}")
            }
        }
        loadDataWithBaseURL(baseURL, data, "text/html", null, null)
    }

    external fun onResourcePatched(patch: String)
    external fun onPatchingStarted(url: String)

    private fun cachedResource(request: WebResourceRequest): InputStream? {
        try {
            return WebCaching.instance.get(request.url.toString());
        } catch (e: Exception) {
            Log.i(TAG, "Cache failed $e")
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        return null
    }

    private fun successfullPatch(url: String, patch: String) {
        Log.i(TAG, "patching $url. patch: $patch")
        onResourcePatched(patch)
    }

    private fun patchResource(s: InputStream, url: String): InputStream {
        try {
            var ss = s
            // replacementMap holds consecutive search / replacement pairs
            val table = replacementMap.listIterator()
            onPatchingStarted(url)
            while (table.hasNext()) {
                val search = table.next();
                // An odd-length list makes this next() throw; the catch then returns the unwrapped
                // stream, after onPatchingStarted has already run.
                val replacement = table.next();
                // Each pair wraps the previous stream, so later pairs see the earlier output: with
                // the pairs a→b and b→c, an a reaches the page as c. Replacement happens lazily as
                // the WebView reads, so onResourcePatched fires during loading.
                ss = ReplacingInputStream(ss, search, replacement, onReplaced = fun(patch: String) {
                    successfullPatch(url, patch)
                })
            }
            Log.i(TAG, "patching $url")
            return ss
        } catch (e: Exception) {
            Log.i(TAG, "Patching failed $e")
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        return s
    }

    private fun shouldPatch(url:String): Boolean {
        // in any case, perform our patches only on game.js
        return (url.indexOf("game.js")!=-1)
    }

    private fun shouldCache(url:String): Boolean {
        // Matches suffixes of the URL path, so a query string does not prevent caching; .psp
        // covers any file with that extension.
        return allowedToCache.any(fun(s:String):Boolean {
                return url.endsWith(s)
            })
    }

    private fun interceptRequest(request: WebResourceRequest): WebResourceResponse? {
        try {
            val filePath = request.url.path ?: ""
            val url = request.url.toString()

            // Returning null lets the WebView load the resource itself.
            if (!shouldCache(filePath)) {
                Log.i(TAG, "SKIP " + filePath + "\n\t" + url + "\n")
                return null
            }

            // Cache hits skip patching and onPatchingStarted, since the stored bytes were saved
            // after patching.
            var contents: InputStream? = cachedResource(request)
            if (contents == null) {
                contents = (FirebasePerfUrlConnection.instrument(URL(url).openConnection()) as URLConnection).inputStream
                if (shouldPatch(url)) {
                    contents = patchResource(contents, url)
                }
                contents = WebCaching.instance.put(contents, url)
            }
            // Every intercepted resource is labeled text/html in UTF-8, whatever its real type.
            return WebResourceResponse("text/html", "utf-8", contents)
        } catch (e: Exception) {
            Log.i(TAG, "Intercepting failed $e")
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        return null
    }

    @JavascriptInterface
    fun m(s: String?) {
        onEvent(s)
    }

    external fun onEvent(evt: String?)

    /**
     * Left empty, so the inherited synthesized tap never fires for this view.
     */
    override fun tap() {
       
    }
}
