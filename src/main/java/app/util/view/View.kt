/*
 * Gives the screen position of a view's top-left corner in pixels, read through
 * getLocationOnScreen as a Point.
 */
package app.util.view

import android.graphics.Point
import android.view.View

/**
 * The view's position on the screen.
 */
val View.offset: Point
    get() {
        val location = IntArray(2)
        getLocationOnScreen(location)
        return Point(location[0], location[1])
    }
