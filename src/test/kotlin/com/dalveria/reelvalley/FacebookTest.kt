/*
 * Drives MainActivity's Facebook login, Graph request, game-request dialog and deferred app link
 * calls. Each screen that a call starts is answered through Robolectric, and the callbacks the
 * game receives are read back from the NativeGame log. answer takes the screen most recently
 * started for a result and returns the given code and data to the activity, so every perform call
 * needs exactly one answer before the next call. Each outcome is checked as an exact callback
 * string: an error appears as FacebookException text and a success as a result summary.
 */
package com.dalveria.reelvalley

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.facebook.AccessToken
import com.facebook.applinks.AppLinkData
import com.facebook.share.model.GameRequestContent
import com.facebook.share.widget.GameRequestDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FacebookTest {
    /** The Facebook screen that the last call started answers with this result. */
    private fun answer(activity: MainActivity, resultCode: Int, data: Intent = Intent()): Intent {
        // Removes the started-for-result entry from the queue; calling answer without a start
        // before it fails on null.
        val screen = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(screen, resultCode, data)
        return screen
    }

    @Test
    fun loginReportsSuccessCancelAndError() {
        val activity = launch()
        activity.performLoginWithReadPermissions(listOf("email"))
        // The access_token and permissions extras become the token and granted permissions shown
        // in the first callback.
        val success = Intent().putExtra("access_token", "tok").putStringArrayListExtra("permissions", arrayListOf("email"))
        val screen = answer(activity, Activity.RESULT_OK, success)
        assertEquals(arrayListOf("email"), screen.getStringArrayListExtra("permissions"))
        activity.performLoginWithPublishPermissions(listOf("publish_actions"))
        // A cancel without an error extra reports null for both the error and the result.
        answer(activity, Activity.RESULT_CANCELED)
        activity.performLoginWithReadPermissions(listOf("email"))
        // Even with RESULT_CANCELED, an error extra turns the outcome into a FacebookException
        // carrying the extra's text.
        answer(activity, Activity.RESULT_CANCELED, Intent().putExtra("error", "denied"))
        // The callback was unregistered by the last outcome, so a stray result reaches no one.
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, success)

        // Three answered screens give three callbacks; the stray fourth result adds none.
        assertEquals(listOf(
            "onPerformLoginCallback(null, {LoginResult {AccessToken token:tok} permissions:[email]})",
            "onPerformLoginCallback(null, null)",
            "onPerformLoginCallback(com.facebook.FacebookException: denied, null)"), nativeCalls())
    }

    @Test
    fun graphRequestAnswersWithHashesAndResponse() {
        val activity = launch()
        val params = Bundle().apply { putString("fields", "id,name") }
        activity.performGraphRequest(AccessToken("tok"), "/me/friends", params, "GET")
        idle()
        val call = nativeCalls().single()
        // The callback passes a bracketed pair of signed ints and then the response. The first int
        // must equal the params bundle's hashCode; the second is not checked.
        val match = Regex("""onPerformGraphRequestComplete\(\[(-?\d+),(-?\d+)], \{Response: (.*)}\)""").matchEntire(call)!!
        assertEquals(params.hashCode().toString(), match.groupValues[1])
        // Group 3 is the response JSON, which echoes the path, the method and the params.
        val response = JSONObject(match.groupValues[3])
        assertEquals("/me/friends", response.getString("path"))
        assertEquals("GET", response.getString("method"))
        assertEquals("id,name", response.getJSONObject("params").getString("fields"))
    }

    @Test
    fun gameRequestDialogReportsEveryOutcome() {
        val activity = launch()
        val dialog = GameRequestDialog(activity)
        activity.performShowGameDialog(dialog, GameRequestContent())
        answer(activity, Activity.RESULT_OK, Intent().putExtra("request", "req-1").putStringArrayListExtra("to", arrayListOf("u1")))
        activity.performShowGameDialog(dialog, GameRequestContent())
        // A plain cancel becomes a FacebookException reading "Request has been cancelled".
        answer(activity, Activity.RESULT_CANCELED)
        activity.performShowGameDialog(dialog, GameRequestContent())
        // RESULT_OK with an error extra still reports an error, not a success.
        answer(activity, Activity.RESULT_OK, Intent().putExtra("error", "blocked"))

        // The first number in each pair is the dialog's hashCode and the second varies by outcome,
        // so both are replaced by fixed words before the comparison.
        val hash = dialog.hashCode()
        val calls = nativeCalls().map { it.replace(Regex("""\[$hash,-?\d+]"""), "[dialog,outcome]") }
        assertEquals(listOf(
            "performShowGameDialogCallback([dialog,outcome], null, {GameRequest req-1 to:[u1]})",
            "performShowGameDialogCallback([dialog,outcome], com.facebook.FacebookException: Request has been cancelled, null)",
            "performShowGameDialogCallback([dialog,outcome], com.facebook.FacebookException: blocked, null)"), calls)
    }

    @Test
    fun deferredAppLinkReachesTheGame() {
        val activity = launch()
        // With no deferred link set, the callback fires with null.
        activity.fetchAppLinkData()
        AppLinkData.setDeferredAppLink(Uri.parse("reelvalley://bonus/7"))
        try {
            activity.fetchAppLinkData()
        } finally {
            // Reset in finally so the static deferred link does not carry over into other tests.
            AppLinkData.setDeferredAppLink(null)
        }
        assertEquals(listOf("onAppLinkDataFetched(null)", "onAppLinkDataFetched(reelvalley://bonus/7)"), nativeCalls())
    }
}
