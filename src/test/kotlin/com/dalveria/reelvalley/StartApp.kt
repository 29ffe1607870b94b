/*
 * Runs one launch of MainActivity with a store referrer installed, drains the main looper and
 * prints every log line to standard output.
 */
package com.dalveria.reelvalley

import android.os.Looper
import com.android.vending.PlayStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The start: launches MainActivity as Android does and prints the log. Run with `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // Set before launch so that every log line is echoed as it is written.
        ShadowLog.stream = System.out
        PlayStore.install("utm_source=start")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
