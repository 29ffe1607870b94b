/*
 * Checks what one normal launch sets up: the SDL context and native library, cleared
 * notifications, crash-report keys that hold session and visitor links, and the on-disk web cache.
 */
package com.dalveria.reelvalley

import android.app.Notification
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.libsdl.app.SDLActivity
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launchSetsUpTheGame() {
        val notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // The notification is posted before launch, so the emptiness check shows that launch
        // clears notifications that already exist.
        notifications.notify(1, Notification())

        val activity = launch()

        assertEquals(activity, SDLActivity.getContext())
        assertTrue(logs("SDL").contains("loaded libmain.so"))
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
        val keys = logs("FirebaseCrashlytics")
        // Only the shape of the link is matched: any host and any id without spaces.
        assertTrue(keys.any { it.matches(Regex("setCustomKey Session Recording URL=https://\\S+/session/\\S+")) })
        assertTrue(keys.any { it.matches(Regex("setCustomKey Visitor URL=https://\\S+/visitor/\\S+")) })
        // The stream is read to the end, because a partial read caches nothing. The entry then
        // shows up as one file under "http" in the external cache dir, or in cacheDir when that is
        // null.
        WebCaching.instance.put("page".byteInputStream(), "http://127.0.0.1/game.js").use { it.readBytes() }
        assertEquals(1, File(activity.externalCacheDir ?: activity.cacheDir, "http").list()!!.size)
    }
}
