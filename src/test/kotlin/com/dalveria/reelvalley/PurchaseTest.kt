/*
 * Exercises in-app billing through MainActivity: init, the product query, the purchase and
 * consumption. Products come from IabHelper's catalogue, and the paid state is set per SKU.
 * Results reach the game as NativeGame log lines. argument returns the text inside the parentheses
 * of the one call with a given name, so each callback it reads must happen exactly once in the
 * test.
 */
package com.dalveria.reelvalley

import android.app.Activity
import android.content.Intent
import com.android.vending.billing.util.IabHelper
import com.android.vending.billing.util.SkuDetails
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    /** The store's purchase screen answers; on OK the stand-in decides whether it was paid. */
    private fun purchase(activity: MainActivity, sku: String, payload: String?, resultCode: Int = Activity.RESULT_OK, data: Intent? = Intent()) {
        activity.iapPurchaseProduct(sku, payload)
        // The purchase screen must carry the requested sku extra before its result is returned.
        val screen = shadowOf(activity).nextStartedActivityForResult
        assertEquals(sku, screen.intent.getStringExtra("sku"))
        shadowOf(activity).receiveResult(screen.intent, resultCode, data)
    }

    /**
     * single fails if the named call was logged zero times or more than once; for example,
     * "onIapInitialized(0)" yields "0".
     */
    private fun argument(call: String) = nativeCalls().single { it.startsWith("$call(") }.removeSurrounding("$call(", ")")

    @Test
    fun paidPurchaseReachesTheGameAndIsConsumed() {
        IabHelper.addToCatalogue(SkuDetails("coins_100", "100 Coins (Reel Valley)", "$0.99", 990000, "USD", "A pile"))
        IabHelper.markPaid("coins_100")
        val activity = launch()
        activity.iapInit()
        activity.iapGetProducts(listOf("coins_100", "not_in_store"))
        purchase(activity, "coins_100", "payload-1")

        assertEquals("0", argument("onIapInitialized"))
        val products = JSONObject(argument("onProductInfoAvailable"))
        // The SKU that is not in the store is dropped, so only one key is left.
        assertEquals(listOf("coins_100"), products.keys().asSequence().toList())
        val coins = products.getJSONObject("coins_100")
        // The parenthesised suffix of the store title is stripped.
        assertEquals("100 Coins", coins.getString("title"))
        // price carries the raw amount 990000, while localizedPrice keeps the display string.
        assertEquals(990000L, coins.getLong("price"))
        assertEquals("$0.99", coins.getString("localizedPrice"))
        val info = JSONObject(argument("onPurchaseFinished"))
        assertEquals("coins_100", info.getString("sku"))
        // originalJson holds the raw purchase JSON; its orderId must match the parsed field, and
        // its developerPayload must match the payload that was passed in.
        assertEquals(info.getString("orderId"), JSONObject(info.getString("originalJson")).getString("orderId"))
        assertEquals("payload-1", JSONObject(info.getString("originalJson")).getString("developerPayload"))
        assertTrue(logs("IabHelper").contains("consumed coins_100"))
    }

    @Test
    fun unpaidOrCancelledPurchaseReportsEmptyAndConsumesNothing() {
        IabHelper.addToCatalogue(SkuDetails("gems", "Gems", "$1.99", 1990000, "USD", "Gems"))
        val activity = launch()
        activity.iapInit()
        // gems is never marked paid, so even an OK result reports an empty purchase.
        purchase(activity, "gems", null)

        assertEquals("", argument("onPurchaseFinished"))
        assertTrue(logs("IabHelper").none { it.startsWith("consumed") })

        // A cancelled store screen answers with no data.
        purchase(activity, "gems", null, Activity.RESULT_CANCELED, null)
        // The unpaid purchase and the cancelled purchase both report an empty argument.
        assertEquals(listOf("onPurchaseFinished()", "onPurchaseFinished()"), nativeCalls().filter { it.startsWith("onPurchaseFinished") })
    }
}
