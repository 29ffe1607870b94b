/*
 * Tests the game's WebView. It covers creation and layout, and request interception that patches,
 * caches and reports scripts. It also covers texture rendering tied to window focus, replay of a
 * touch that arrives early, and the replacing and caching streams on their own. A local server
 * counts fetches of game.js to prove caching. fetch calls the WebViewClient's
 * shouldInterceptRequest as the engine would, and returns the body, or null when the request is
 * not intercepted.
 */
package com.dalveria.reelvalley

import android.net.Uri
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class WebViewTest {
    /**
     * Counts only the requests that reached the server; a response served from the cache leaves it
     * unchanged.
     */
    private val gameJsHits = AtomicInteger()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/slots/game.js") { exchange ->
            gameJsHits.incrementAndGet()
            val body = "speed = SLOW; x = 1; wait(SLOW)".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}/slots/"

    @After
    fun stopServer() = server.stop(0)

    /**
     * A sub-resource GET with no headers, built for the fetch helper.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun fetch(view: RTTWebView, url: String) =
        shadowOf(view).webViewClient.shouldInterceptRequest(view, request(url))?.data?.use { it.readBytes().decodeToString() }

    @Test
    fun webViewServesPatchedCachedResourcesAndEvents() {
        val activity = launch()
        val view = fromGame {
            // The list is read in pairs, SLOW to FAST and x to y, which turns the server body into
            // "speed = FAST; y = 1; wait(FAST)".
            activity.createWebview("<html></html>", base, listOf("SLOW", "FAST", "x", "y"), 10, 20, 300, 200, 0)
        }!!
        val lp = view.layoutParams as ViewGroup.MarginLayoutParams
        // The four ints from createWebview become the left and top margins and the width and
        // height.
        assertEquals(listOf(10, 20, 300, 200), listOf(lp.leftMargin, lp.topMargin, lp.width, lp.height))
        assertEquals(base, shadowOf(view).lastLoadDataWithBaseURL.baseUrl)

        val patched = "speed = FAST; y = 1; wait(FAST)"
        assertEquals(patched, fetch(view, base + "game.js"))
        assertEquals(patched, fetch(view, base + "game.js"))
        // Two fetches of game.js cost one server hit, because the second is served from the cache.
        assertEquals(1, gameJsHits.get())
        assertNull(fetch(view, base + "logo.png"))
        (shadowOf(view).getJavascriptInterface("_host") as SlotWebView).m("spin")
        // The patch callbacks report FAST, y and FAST in text order, and they appear only for the
        // first, uncached fetch.
        assertEquals(listOf("onPatchingStarted(${base}game.js)", "onResourcePatched(FAST)", "onResourcePatched(y)",
            "onResourcePatched(FAST)", "onEvent(spin)"), nativeCalls())

        // A read that stops early leaves nothing in the cache.
        shadowOf(view).webViewClient.shouldInterceptRequest(view, request(base + "game.js?v=2"))!!.data.use { it.read(ByteArray(5)) }
        assertEquals(patched, fetch(view, base + "game.js?v=2"))
        assertEquals(3, gameJsHits.get())

        fromGame { activity.removeWebview(view) }
        // Removing the view loads about:blank and detaches it from its parent.
        assertEquals("about:blank", shadowOf(view).lastLoadedUrl)
        assertNull(view.parent)
    }

    @Test
    fun webViewRendersToTextureOnlyWhileTheWindowHasFocus() {
        val activity = launch()
        val view = fromGame { activity.createWebview("<html></html>", base, emptyList(), 0, 0, 64, 64, 7) }!!
        view.updateTexImage()
        view.updateTexImage()
        view.drawToSurface()
        // After two texture updates and one draw, both timestamps must be set.
        assertNotEquals(0L, view.lastUpdateTextureTime())
        assertNotEquals(0L, view.lastDrawToSurfaceTime())

        // Losing window focus hides the view, and regaining focus shows it again.
        activity.onWindowFocusChanged(false)
        assertFalse(view.isVisible)
        activity.onWindowFocusChanged(true)
        assertTrue(view.isVisible)
    }

    @Test
    fun aTouchBeforeTouchHandlingIsReplayedAsItCame() {
        val activity = launch()
        val view = fromGame { activity.createWebview("<html></html>", base, emptyList(), 0, 0, 64, 64, 7) }!!
        val replayed = mutableListOf<String>()
        activity.window.decorView.setOnTouchListener { _, e -> replayed.add("${e.action} ${e.x}"); false }
        val touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5f, 5f, 0)
        // Before startHandleTouch the view does not consume the touch.
        assertFalse(view.onTouchEvent(touch))
        // The system recycles each event after dispatch, and hands the object on to the next one.
        touch.recycle()
        // The next obtain may reuse the recycled object for a MOVE at 9. The replay still shows UP
        // at 5.0, so the view must have kept its own copy.
        MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 9f, 9f, 0)
        // startHandleTouch replays the held touch to the decor view's listener once the looper
        // runs.
        view.startHandleTouch()
        idle()
        assertEquals(listOf("${MotionEvent.ACTION_UP} 5.0"), replayed)
    }

    @Test
    fun streamsReplaceAcrossReadsAndCopyWhatIsRead() {
        val patches = mutableListOf<String>()
        val source = ByteArrayInputStream("abXabXXab".toByteArray())
        // The inner stream turns ab into c and the outer one turns cX into Z, so abXabXXab becomes
        // cXcXXc and then ZZXc. The patches interleave as c, Z, c, Z, c because the outer stream
        // pulls from the inner one while it reads.
        val replacing = ReplacingInputStream(ReplacingInputStream(source, "ab", "c", patches::add), "cX", "Z", patches::add)
        val copy = ByteArrayOutputStream()
        // Every byte read through caching is also written to copy.
        val caching = CachingStream(replacing, copy)
        val read = ByteArrayOutputStream()
        // Mixing a single-byte read with 2-byte buffer reads checks that a match spanning read
        // boundaries is still replaced.
        read.write(caching.read())
        val buffer = ByteArray(2)
        while (true) {
            val n = caching.read(buffer, 0, 2)
            if (n == -1) break
            read.write(buffer, 0, n)
        }
        caching.close()
        assertEquals("ZZXc", read.toString())
        // The copy equals what was read, so the cached bytes are the patched output.
        assertEquals("ZZXc", copy.toString())
        assertEquals(listOf("c", "Z", "c", "Z", "c"), patches)
    }
}
