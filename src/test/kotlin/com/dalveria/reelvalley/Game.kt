/*
 * Shared helpers for the Robolectric tests: they launch MainActivity, drain the main looper, make
 * calls from a background thread and read logged lines by tag.
 */
package com.dalveria.reelvalley

import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import kotlin.concurrent.thread

/** Launches MainActivity as Android does. */
fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the game's call off the UI thread while the test idles the main looper. */
fun <T> fromGame(call: () -> T): T {
    var result: T? = null
    val game = thread { result = call() }
    // Idles the main looper until the worker thread ends, so a call that posts to the UI thread
    // and waits for it can finish.
    while (game.isAlive) idle()
    @Suppress("UNCHECKED_CAST")
    return result as T
}

/** What the native game's stand-in was handed, one call a line. */
fun nativeCalls(): List<String> = ShadowLog.getLogsForTag("NativeGame").map { it.msg }

fun logs(tag: String): List<String> = ShadowLog.getLogsForTag(tag).map { it.msg }
