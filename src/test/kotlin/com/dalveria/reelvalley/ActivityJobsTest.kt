/*
 * Robolectric tests for the MainActivity helpers that start other activities, show a dialog, log a
 * screen view, take a new intent and tear the activity down. Most tests launch the activity, call
 * one helper, then take the resulting intent with started, which removes one intent from the queue
 * on each call, so checks have to follow the order of the calls. installViewer adds activities to
 * Robolectric's package manager, which decides which implicit intents resolve. All of this setup
 * goes through the shared app instance.
 */
package com.dalveria.reelvalley

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.ViewGroup
import android.webkit.WebView
import com.android.vending.billing.util.IabHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.security.Permission

@RunWith(RobolectricTestRunner::class)
class ActivityJobsTest {
    /**
     * The Robolectric application; every test configures its package manager and system services.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Returns the oldest intent the activity started and removes it, or returns null once none is
     * left; after one start, a second call gives null.
     */
    private fun started(activity: MainActivity): Intent? = shadowOf(activity).nextStartedActivity

    /** An app on the device that opens ACTION_VIEW links of this scheme. */
    private fun installViewer(packageName: String, scheme: String) {
        // For "com.example.browser", the activity class becomes "com.example.browser.View".
        val component = ComponentName(packageName, "$packageName.View")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        // The filter carries CATEGORY_DEFAULT because implicit startActivity resolution only
        // matches activities that declare the default category.
        shadowOf(app.packageManager).addIntentFilterForActivity(component,
            IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme(scheme); addCategory(Intent.CATEGORY_DEFAULT) })
    }

    @Test
    fun inAppBrowserShowsTheUrl() {
        val activity = launch()
        activity.openWebViewActivity("https://example.com/news")
        val intent = started(activity)!!
        assertEquals(WebViewActivity::class.java.name, intent.component!!.className)

        // The started intent is then handed to a real WebViewActivity, which shows that the URL
        // extra reaches loadUrl.
        val browser = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        // WebViewActivity sets its WebView as the content view, so the WebView is the only child
        // of android.R.id.content.
        val page = browser.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("https://example.com/news", shadowOf(page).lastLoadedUrl)
    }

    @Test
    fun facebookPageOpensInTheFacebookAppOnlyWhenItIsInstalledAndEnabled() {
        val activity = launch()
        // With no com.facebook.katana package installed, the page falls back to the in-app
        // browser.
        activity.openFacebookPage("https://facebook.com/reelvalley")
        assertEquals(WebViewActivity::class.java.name, started(activity)!!.component!!.className)

        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.facebook.katana"
            applicationInfo = ApplicationInfo().apply { packageName = "com.facebook.katana"; enabled = true }
        })
        activity.openFacebookPage("https://facebook.com/reelvalley")
        assertEquals("fb://facewebmodal/f?href=https://facebook.com/reelvalley", started(activity)!!.dataString)
    }

    @Test
    fun emailAndBrowserLinksStartTheirApps() {
        val activity = launch()
        activity.openSendEmail("help@example.com", "Hi there", "Lost coins & gems")
        val email = started(activity)!!
        assertEquals(Intent.ACTION_SENDTO, email.action)
        // In the mailto query a space becomes %20 and & becomes %26, while the extras keep the raw
        // text; the address appears both in the URI and as a one-element EXTRA_EMAIL array.
        assertEquals("mailto:help@example.com?subject=Hi%20there&body=Lost%20coins%20%26%20gems", email.dataString)
        assertEquals("Hi there", email.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Lost coins & gems", email.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(listOf("help@example.com"), email.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())

        activity.openBrowserUrl("https://example.com/help")
        val browser = started(activity)!!
        assertEquals(Intent.ACTION_VIEW to "https://example.com/help", browser.action to browser.dataString)
        // A null URL starts nothing; the only trace it leaves is the log line.
        activity.openBrowserUrl(null)
        assertNull(started(activity))
        assertTrue(logs(MainActivity.TAG).contains("Url shouldn't be null"))
    }

    @Test
    fun ratingOpensTheStoreAppOrElseTheStorePage() {
        // With checkActivities(true), starting an intent that no installed activity handles fails,
        // so the test decides which target resolves.
        shadowOf(app).checkActivities(true)
        installViewer("com.example.browser", "http")
        val activity = launch()
        activity.goForRatingApp()
        assertEquals("http://play.google.com/store/apps/details?id=com.dalveria.reelvalley", started(activity)!!.dataString)

        installViewer("com.android.vending", "market")
        activity.goForRatingApp()
        assertEquals("market://details?id=com.dalveria.reelvalley", started(activity)!!.dataString)
    }

    @Test
    fun alertAndScreenAnalyticsReachTheUser() {
        val activity = launch()
        activity.showSystemAlert("Bonus ready")
        // Robolectric keeps the most recently shown AlertDialog.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Bonus ready", shadowOf(dialog).message)
        // The dialog's only button sits in the neutral slot.
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).text)

        activity.performanceScreen("Lobby")
        // single() also proves that showing the screen logged exactly one analytics line, and that
        // the name is used for both screen_name and screen_class.
        val event = logs("FirebaseAnalytics").single()
        assertTrue(event, event.startsWith("logEvent screen_view ") && "screen_name=Lobby" in event && "screen_class=Lobby" in event)
    }

    @Test
    fun newIntentReplacesTheIntentAndClearsNotifications() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val notifications = app.getSystemService(NotificationManager::class.java)
        // The notification is posted before the new intent arrives, so the emptiness check shows
        // that onNewIntent clears it.
        notifications.notify(2, Notification())
        val reopen = Intent(Intent.ACTION_VIEW).putExtra("from", "push")
        // The new intent must replace the activity's own intent, so getIntent() returns the new
        // object afterwards.
        controller.newIntent(reopen)
        assertEquals(reopen, controller.get().intent)
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }

    /**
     * A SecurityException subtype that carries the exit status, so it can be found again by
     * walking the cause chain of whatever destroy throws.
     */
    private class ExitTrapped(val status: Int) : SecurityException()

    @Test
    fun destroyDisposesBillingAndEndsTheProcess() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().iapInit()
        /**
         * This manager allows every permission but turns System.exit into a thrown ExitTrapped, so
         * the test JVM keeps running when destroy ends the process.
         */
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw ExitTrapped(status)
        })
        val exit = try {
            controller.destroy()
            null
        } catch (e: Throwable) {
            // The lifecycle call may wrap the exit exception, so the cause chain is searched; if
            // no ExitTrapped is found the result is null, and the status check fails.
            generateSequence(e) { it.cause }.filterIsInstance<ExitTrapped>().firstOrNull()
        } finally {
            // Removed in finally, so later tests run without the trap even when destroy fails.
            System.setSecurityManager(null)
        }
        /**
         * Besides exiting with status 1, destroy must dispose billing and clear the static helper.
         */
        assertEquals(1, exit?.status)
        assertTrue(logs(IabHelper.TAG).contains("disposed"))
        assertNull(MainActivity.mIabHelper)
    }
}
