/*
 * Collects the on-screen rectangles of page elements in a WebView that should be covered, by
 * running a script in the page and turning the element bounds it returns into pixel rects in the
 * WebView's own frame. The calling thread blocks on a latch while the work runs on the WebView's
 * UI thread through post. The script callback parses the result into BoundingClientRect values,
 * converts them to Rect, scales them by display density and then moves them by the WebView's
 * offset. Each path counts the latch down, so a failure returns an empty list. Calling this on the
 * UI thread would block forever, because the posted block could never run.
 */
package app.webview.overlay

import android.content.res.Resources
import android.graphics.Rect
import android.os.Build
import android.webkit.WebView
import app.util.view.offset
import app.webview.overlay.util.RectScaler
import com.smartlook.sdk.smartlook.util.annotations.LogAspect
import org.json.JSONArray
import java.util.concurrent.CountDownLatch

/**
 * Finds and returns rects of overlays in WebView.
 */
internal object OverlayRectFinder {

    private val TAG: String = javaClass.simpleName

    /**
     * Returns rects of the elements to hide, offset by the WebView's position.
     */
    fun findOverlayRects(webView: WebView): List<Rect> {
        // Written inside the callback and read after await; the latch makes the assignment visible
        // to the waiting thread.
        var rectsToOverlay = emptyList<Rect>()
        val latch = CountDownLatch(1)
        webView.post {
            // evaluateJavascript needs KitKat or later, and with JavaScript off the script cannot
            // run, so the caller is released at once with an empty list.
            if (!webView.settings.javaScriptEnabled ||
                Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                latch.countDown()
                return@post
            }

            // Read once, before the script runs, so every rect is moved by the same position.
            val webViewOffset = webView.offset
            try {
                webView.evaluateJavascript(STATIC_SCRIPT) { result: String? ->
                    if (result != null) {
                        // Removes escaped and plain double quotes, so a quoted result such as
                        // "[[1,2,3,4]]" becomes [[1,2,3,4]].
                        val jsonString = result
                            .replace("\\\"", "")
                            .replace("\"", "")
                        val boundingRects = mutableListOf<BoundingClientRect>()
                        // A result that is no array, or a malformed entry, ends parsing, but rects
                        // parsed before it are kept.
                        try {
                            val jsonArray = JSONArray(jsonString)
                            // All entries are turned into arrays before any is parsed, so one
                            // entry that is not an array leaves no rects at all.
                            val arrays = (0 until jsonArray.length())
                                .map { jsonArray.getJSONArray(it) }
                            for (array in arrays) {
                                val boundingRect = BoundingClientRect.parse(array)
                                boundingRects.add(boundingRect)
                            }
                        } catch (e: Exception) {
                            Logger.log(LogAspect.PRIVATE, TAG, e)
                        }
                        // Each map step changes the same Rect in place through apply and passes it
                        // on.
                        rectsToOverlay = boundingRects
                            .map {
                                it.toRect()
                            }
                            .map {
                                it.apply {
                                    // Scale by density to match pixel values of the WebView.
                                    RectScaler.scale(this, density)
                                }
                            }
                            .map {
                                it.apply {
                                    // Move by the WebView's offset
                                    this.offset(webViewOffset.x, webViewOffset.y)
                                }
                            }
                    }
                    // Also reached for a null result, which leaves the list empty.
                    latch.countDown()
                }
            } catch (e: Exception) {
                Logger.log(LogAspect.PRIVATE, TAG, e)
                // If evaluateJavascript throws, the callback never runs, so the latch is released
                // here instead.
                latch.countDown()
            }
        }
        // No timeout: the caller waits until one of the countDown calls runs.
        latch.await()
        return rectsToOverlay
    }

    /**
     * Uses the system display metrics rather than the WebView's context, and is read only on first
     * use.
     */
    private val density: Float by lazy {
        Resources.getSystem().displayMetrics.density
    }

    private data class BoundingClientRect(
        val x: Double,
        val y: Double,
        val width: Double,
        val height: Double,
        val left: Double,
        val top: Double,
        val right: Double,
        val bottom: Double
    ) {
        fun toRect(): Rect {
            return Rect(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())
        }

        companion object BoundingRectParser {
            /**
             * Expects at least four numbers and throws JSONException otherwise; for example, [10,
             * 20, 30, 40] gives right 40 and bottom 60.
             */
            fun parse(jsonArray: JSONArray): BoundingClientRect {
                val left = jsonArray.getDouble(0)
                val top = jsonArray.getDouble(1)
                val width = jsonArray.getDouble(2)
                val height = jsonArray.getDouble(3)
                return BoundingClientRect(
                    left, top, width, height,
                    left, top, left + width, top + height
                )
            }
        }
    }

    /**
     * Selects elements with the hide class, plus inputs that are not buttons or submit buttons and
     * lack the show class. The last expression, an array of [left, top, width, height] in viewport
     * CSS pixels, is the value passed back to the callback.
     */
    private const val STATIC_SCRIPT = """var rectanglesToOverlay = [];
var elementsToHide = document.querySelectorAll('.smartlook-hide,input:not([type="button"]):not([type="submit"]):not(.smartlook-show)');
try { [].forEach.call(elementsToHide, function (elem, index) {
    var rect = elem.getBoundingClientRect();
    rectanglesToOverlay.push([rect.left, rect.top, rect.width, rect.height]);
}) } catch (e) { console.log(e) };
rectanglesToOverlay;"""
}
