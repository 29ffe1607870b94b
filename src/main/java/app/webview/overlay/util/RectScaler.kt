/*
 * Scales a caller's rect in place instead of returning a new one; for example, Rect(3,5,7,9) at
 * density 1.5 becomes (4,7,10,13).
 */
package app.webview.overlay.util

import android.graphics.Rect

internal object RectScaler {

    /**
     * Multiplies every edge of the rect by density, in place; fractions are truncated.
     */
    fun scale(rect: Rect, density: Float) {
        rect.set(
            (rect.left * density).toInt(),
            (rect.top * density).toInt(),
            (rect.right * density).toInt(),
            (rect.bottom * density).toInt()
        )
    }
}
