/*
 * Reads the app's JSON preferences and pushes a messaging token to each credential set found in
 * them. getPrefs parses the string stored under __nimapp_prefs in the default SharedPreferences
 * and returns null when it is absent or malformed. sendRegistrationToServer uses it on a
 * background thread.
 */
package com.dalveria.reelvalley

import android.content.Context
import android.preference.PreferenceManager
import android.util.Log

import com.google.firebase.crashlytics.FirebaseCrashlytics

import kotlin.jvm.JvmStatic

import org.json.JSONObject

object Utils {
    const val TAG = "Utils"

    private fun getPrefs(context: Context): JSONObject? {
        val s = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("__nimapp_prefs", null) ?: return null
        try {
            return JSONObject(s)
        } catch (e: Exception) {
            Log.e(TAG, "Could not read prefs", e)
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        return null
    }

    @JvmStatic
    fun sendRegistrationToServer(token: String?, context: Context) {
        Thread(Runnable {
            var registrationSuccess = false
            // retry every 5 seconds until every credential got the token
            while (!registrationSuccess) {
                try {
                    for (credentials in Credentials.getCredentialsFromPreferences(getPrefs(context))) {
                        credentials.sendRegistrationToServer(token)
                        Log.i(TAG, "Sent new firebase token")
                    }
                    // Success is set only after the whole loop, so a failure part-way resends the
                    // token to the earlier credentials on the retry; the preferences are reread on
                    // each attempt.
                    registrationSuccess = true
                } catch (e: Exception) {
                    Log.e(TAG, e.message ?: e.toString())
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
                if (!registrationSuccess) {
                    try {
                        Thread.sleep(5000L)
                    } catch (e: Exception) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                }
            }
        }).start()
    }
}
