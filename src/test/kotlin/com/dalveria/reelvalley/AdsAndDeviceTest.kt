/*
 * Checks the rewarded-video flow and the device description MainActivity gives the game. Ad
 * outcomes appear as NativeGame log lines, which nativeCalls returns in order.
 */
package com.dalveria.reelvalley

import android.telephony.TelephonyManager
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AdsAndDeviceTest {
    @Test
    fun rewardedVideoLoadsAndRewardsOncePerShowing() {
        val activity = launch()
        // A load with an empty unit id reports false, and a load with a named unit then reports
        // true.
        activity.loadAdMob("")
        idle()
        activity.loadAdMob("rewarded-unit")
        idle()
        assertEquals(listOf("onLoadAddMob(false)", "onLoadAddMob(true)"), nativeCalls())

        // The game asks off the UI thread, which answers while the test idles the main looper.
        assertTrue(fromGame { activity.isAdMobLoaded() })

        activity.showAdMob()
        // The second show adds no callback; it only logs that loading was canceled.
        activity.showAdMob()
        assertEquals(listOf("onLoadAddMob(false)", "onLoadAddMob(true)", "onShowAddMob(true)"), nativeCalls())
        assertTrue(logs(MainActivity.TAG).contains("adMob: loading canceled"))
    }

    @Test
    fun deviceInfoDescribesTheDevice() {
        ShadowBuild.setManufacturer("Dalveria")
        ShadowBuild.setModel("RV-1")
        ShadowBuild.setVersionRelease("15")
        // xhdpi means density 2, so the 360x640 dp screen is reported as 720x1280 pixels.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xhdpi")
        // Locale.GERMANY supplies the country DE, which is separate from the network country at.
        Locale.setDefault(Locale.GERMANY)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setNetworkCountryIso("at")
        val activity = launch()

        // getDeviceInfo is called repeatedly until entry 6, the advertising id, is filled, and it
        // is then compared with the id read directly.
        val adId = AdvertisingIdClient.getAdvertisingIdInfo(activity).id
        var info = activity.getDeviceInfo()
        while (info[6].isEmpty()) info = activity.getDeviceInfo()
        assertEquals(listOf("Dalveria", "RV-1", "at", "15", "DE", "720x1280", adId), info)
    }
}
