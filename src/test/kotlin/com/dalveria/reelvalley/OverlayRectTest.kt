/*
 * Tests OverlayRectFinder at xhdpi, which is density 2. The page script returns entries of the
 * form [left, top, width, height]; they are truncated, doubled and shifted by the WebView's screen
 * offset. findRects runs the finder off the UI thread, idles the main looper and answers each new
 * evaluateJavascript callback with the given page result.
 */
package com.dalveria.reelvalley

import android.graphics.Rect
import android.webkit.WebView
import app.webview.overlay.OverlayRectFinder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class OverlayRectTest {
    @Before
    fun highDensity() = RuntimeEnvironment.setQualifiers("xhdpi")

    /** Asks off the UI thread; the WebView engine answers the script with pageResult. */
    private fun findRects(view: WebView, pageResult: String): List<Rect> {
        var rects: List<Rect>? = null
        // The callback last answered; one left from an earlier call is not answered again.
        var answered = shadowOf(view).lastEvaluatedJavascriptCallback
        val game = thread { rects = OverlayRectFinder.findOverlayRects(view) }
        // The loop runs until the finder's thread returns, so it keeps answering any new script
        // callback that appears in the meantime.
        while (game.isAlive) {
            idle()
            val engine = shadowOf(view).lastEvaluatedJavascriptCallback
            if (engine != null && engine !== answered) {
                answered = engine
                engine.onReceiveValue(pageResult)
            }
        }
        return rects!!
    }

    private fun webView(): WebView {
        val activity = launch()
        // A 300x200 WebView with margins (10,20), no base URL and no replacements; it is created
        // through fromGame because createWebview is called from off the UI thread.
        return fromGame { activity.createWebview("<html></html>", null, emptyList(), 10, 20, 300, 200, 0) }!!
    }

    @Test
    fun overlayRectsAreScaledAndMovedByTheViewOffset() {
        val view = webView()
        // Under Robolectric a WebView keeps an empty frame, so it stands where its parent does.
        val (x, y) = IntArray(2).also { view.getLocationOnScreen(it) }
        // A positive y shows that a non-zero offset really is added.
        assertTrue(y > 0)
        val rects = findRects(view, "[[10.7,5,100,20],[0,40,50,10.5]]")
        // Fractions are dropped before doubling, so left 10.7 gives 20, not 21, and right
        // (10.7+100) gives 220.
        assertEquals(listOf(Rect(20 + x, 10 + y, 220 + x, 50 + y), Rect(x, 80 + y, 100 + x, 100 + y)), rects)
    }

    @Test
    fun javaScriptOffOrAFailedScriptFindsNoneAndAMalformedEntryKeepsTheRectsBeforeIt() {
        val view = webView()
        // With JavaScript off, the finder returns no rects whatever the page would have answered.
        view.settings.javaScriptEnabled = false
        assertEquals(emptyList<Rect>(), findRects(view, "[[0,0,5,5]]"))

        view.settings.javaScriptEnabled = true
        // A script result of null gives no rects.
        assertEquals(emptyList<Rect>(), findRects(view, "null"))
        val (x, y) = IntArray(2).also { view.getLocationOnScreen(it) }
        // Parsing stops at the short entry [1,2], so [0,0,5,5] is kept as (0,0,10,10) and the
        // later [3,3,3,3] is dropped; together the three calls leave two log lines.
        assertEquals(listOf(Rect(x, y, 10 + x, 10 + y)), findRects(view, "[[0,0,5,5],[1,2],[3,3,3,3]]"))
        assertEquals(2, logs("OverlayRectFinder").size)
    }
}
