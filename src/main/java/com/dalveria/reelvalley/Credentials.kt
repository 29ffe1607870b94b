/*
 * Holds a server base URL with a profile id and password, builds a list of these from a
 * preferences JSON object, and posts a push token to a server's token endpoint. The parser reads
 * the "creds" object, where each key is used as the URL and each value carries profId and profPw.
 * Both methods throw instead of returning partial results.
 */
package com.dalveria.reelvalley

import android.util.Log
import org.json.JSONObject
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL

class Credentials(var url:String,var id:String,var password:String) {

    companion object {
        @JvmStatic
        @Throws(Exception::class)
        fun getCredentialsFromPreferences(preferences: JSONObject?): MutableList<Credentials>{

            val list = mutableListOf<Credentials>()
            preferences ?: throw Exception("No preferences available")
            val creds = preferences.optJSONObject("creds") ?:throw Exception("No creds available")
            for (key in creds.keys()) {
                val serverCreds = creds.optJSONObject(key)
                val profId = serverCreds.optString("profId")
                val profPw = serverCreds.optString("profPw")
                // optString returns an empty string for a missing field, so any incomplete entry
                // aborts the whole list.
                if (profId.isNullOrEmpty() || profPw.isNullOrEmpty()) throw Exception("No profId or profPw available")
                val cred = Credentials(key, profId, profPw)
                list.add(cred)

            }
            return list
        }
        const val TAG = "Credentials"
    }
    @Throws(Exception::class)
    fun sendRegistrationToServer(token: String?) {

        val connection = URL(url + "/updatePushTok").openConnection() as HttpURLConnection

        connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8")
                connection.setRequestProperty("Accept", "application/json")
                connection.doOutput = true
                connection.doInput = true
                val input = JSONObject()
                input.put("tok", token)
                input.put("pid", id)
                input.put("pw", password)
                input.put("platform", "android")

                // Reading responseCode is what waits for the server's reply; the finally block
                // disconnects even when writing or reading throws, and the exception still
                // propagates.
                try {
                val writer = DataOutputStream(connection.outputStream)
                writer.write(input.toString().toByteArray(Charsets.UTF_8))
                writer.flush()
                writer.close()

                Log.i("STATUS", connection.responseCode.toString())
                Log.i("MSG", connection.responseMessage)
                } finally {
                connection.disconnect()
                }

    }
    }
