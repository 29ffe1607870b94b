/*
 * Checks two cases. When the Play Store referrer service is present, its referrer string reaches
 * the game once and the connection to the service is unbound afterwards. When it is absent, there
 * is no callback and no binding is left.
 */
package com.dalveria.reelvalley

import com.android.vending.PlayStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InstallReferrerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun referrerReachesTheGameAndTheConnectionEnds() {
        // The referrer service is installed before launch so that the activity can bind to it.
        PlayStore.install("utm_source=spring_ads&utm_medium=cpc", 1700000000, 1700000100)
        val activity = launch()
        activity.retrieveInstallReferrer()
        idle()
        assertEquals(listOf("retrieveInstallReferrerCallback(utm_source=spring_ads&utm_medium=cpc)"), nativeCalls())
        // Exactly one connection was unbound, the one opened to read the referrer.
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
    }

    @Test
    fun withoutThePlayStoreNoCallbackIsMade() {
        val activity = launch()
        activity.retrieveInstallReferrer()
        idle()
        assertTrue(nativeCalls().isEmpty())
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
    }
}
