/*
 * Checks that push tokens are posted to every game server listed in the shared preferences, both
 * at launch and for each new token. A local HttpServer on a free port records each request as
 * "path body" in a queue. credsFor builds the preference JSON, keyed by server base URL.
 * awaitPosts drains the queue until enough posts with the given token have arrived, or until 15
 * seconds pass without any post.
 */
package com.dalveria.reelvalley

import android.preference.PreferenceManager
import com.google.firebase.iid.FirebaseInstanceId
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PushTokenTest {
    /**
     * Filled by the server's handler threads and drained by the test thread, which is why a
     * blocking concurrent queue is used.
     */
    private val posts = LinkedBlockingQueue<String>()
    /**
     * Port 0 lets the system pick a free port, which is read back into base.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            posts.add(exchange.requestURI.path + " " + exchange.requestBody.readBytes().decodeToString())
            // A length of -1 sends the 200 response with no body.
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun stopServer() = server.stop(0)

    private fun setPrefs(prefs: String) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("__nimapp_prefs", prefs).commit()
    }

    /**
     * For entries a and b this builds {"creds":{a:{"profId":"ida","profPw":"pw"}, b:{...}}}, where
     * each key is a server base URL.
     */
    private fun credsFor(vararg entries: String, password: String = "pw") =
        JSONObject().put("creds", JSONObject(entries.associate { it to JSONObject().put("profId", "id$it").put("profPw", password) }))

    /** The bodies that reached the servers with this token, each with the path it was posted to. */
    private fun awaitPosts(token: String, count: Int): Set<String> {
        val found = mutableSetOf<String>()
        while (found.size < count) {
            // A 15-second gap with no post ends the wait with what has been found so far, so the
            // equality check fails instead of hanging.
            val post = posts.poll(15, TimeUnit.SECONDS) ?: break
            val (path, body) = post.split(" ", limit = 2)
            val json = JSONObject(body)
            // Posts that carry another token, such as those from launch, are skipped rather than
            // counted.
            if (json.optString("tok") == token) {
                assertEquals("android", json.getString("platform"))
                // Each post is recorded as path, pid and pw in a set, so the comparison ignores
                // arrival order and repeated posts.
                found.add(path + " " + json.getString("pid") + " " + json.getString("pw"))
            }
        }
        return found
    }

    @Test
    fun tokensReachEveryGameServer() {
        setPrefs(credsFor("$base/a", "$base/b").toString())
        launch()
        // Each server receives a post at its own /updatePushTok path, with the profId stored for
        // that server.
        val expected = setOf("/a/updatePushTok id$base/a pw", "/b/updatePushTok id$base/b pw")
        // The token from launch is read back so that its posts can be told apart from those of
        // later tokens.
        val launchToken = FirebaseInstanceId.getInstance().instanceId.result.token
        assertEquals(expected, awaitPosts(launchToken, 2))

        Robolectric.buildService(FirebaseIDService::class.java).create().get().onNewToken("fresh-token")
        assertEquals(expected, awaitPosts("fresh-token", 2))
        assertTrue(logs("AppsFlyerLib").contains("updateServerUninstallToken(fresh-token)"))

        // Only one server is listed now, and its password is non-ASCII; the password must arrive
        // intact after the body is decoded as UTF-8.
        setPrefs(credsFor("$base/a", password = "pässwort").toString())
        Robolectric.buildService(FirebaseIDService::class.java).create().get().onNewToken("third-token")
        assertEquals(setOf("/a/updatePushTok id$base/a pässwort"), awaitPosts("third-token", 1))
    }

    @Test
    fun registrationRetriesUntilPrefsHoldCredentials() {
        // Reading credentials must throw for null, for a missing creds object and for an entry
        // without profPw.
        assertThrows(Exception::class.java) { Credentials.getCredentialsFromPreferences(null) }
        assertThrows(Exception::class.java) { Credentials.getCredentialsFromPreferences(JSONObject()) }
        val noPassword = credsFor("$base/a").apply { getJSONObject("creds").getJSONObject("$base/a").remove("profPw") }
        assertThrows(Exception::class.java) { Credentials.getCredentialsFromPreferences(noPassword) }

        setPrefs(noPassword.toString())
        Robolectric.buildService(FirebaseIDService::class.java).create().get().onNewToken("late-token")
        // The new token arrives while no usable password is stored; the pause leaves the
        // registration time to find that out before valid credentials are written, and a post must
        // still follow.
        Thread.sleep(1000)
        setPrefs(credsFor("$base/a").toString())
        assertEquals(setOf("/a/updatePushTok id$base/a pw"), awaitPosts("late-token", 1))
    }
}
