package com.dalveria.reelvalley

import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Launches MainActivity as Android does. */
fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** What the native game's stand-in was handed, one call a line. */
fun nativeCalls(): List<String> = ShadowLog.getLogsForTag("NativeGame").map { it.msg }

fun logs(tag: String): List<String> = ShadowLog.getLogsForTag(tag).map { it.msg }
