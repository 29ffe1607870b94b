// Stand-in for Google Play's in-app billing helper; there is no billing service here. It answers
// unpaid: the catalogue holds only the SKUs a test's own call lists, and a purchase succeeds only
// for a SKU that a test's own call marked paid.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class IabHelper {
    public static final String TAG = "IabHelper";
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    private static final Map<String, SkuDetails> sCatalogue = new HashMap<>();
    private static final Set<String> sPaid = new HashSet<>();

    private int mRequestCode;
    private String mSku;
    private String mPayload;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /** Test hook: lists a product in the store's catalogue. */
    public static void addToCatalogue(SkuDetails details) {
        sCatalogue.put(details.getSku(), details);
    }

    /** Test hook: the next purchase of this SKU is paid. */
    public static void markPaid(String sku) {
        sPaid.add(sku);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        Log.d(TAG, "enableDebugLogging(" + enable + ")");
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        // Setup reports success at once on the calling thread and never binds to a billing
        // service, unlike the real helper, which reports only after its service connection is
        // made.
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    private void checkNotAsync(String operation) throws IabAsyncInProgressException {
        if (mPurchaseListener != null) {
            throw new IabAsyncInProgressException("Can't start " + operation + ": a purchase is in progress.");
        }
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        checkNotAsync("queryInventory");
        // The inventory carries only SKU details and never owned purchases, and it reaches the
        // listener on the calling thread; the real helper queries on a background thread and also
        // lists owned items.
        Inventory inv = new Inventory();
        if (querySkuDetails && moreItemSkus != null) {
            for (String sku : moreItemSkus) {
                if (sCatalogue.containsKey(sku)) inv.addSkuDetails(sCatalogue.get(sku));
            }
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
    }

    /** Starts the store's purchase screen; its answer comes back through handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) throws IabAsyncInProgressException {
        checkNotAsync("launchPurchaseFlow");
        mRequestCode = requestCode;
        mSku = sku;
        mPayload = extraData;
        mPurchaseListener = listener;
        act.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("sku", sku), requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
        } else if (!sPaid.remove(mSku)) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Not paid: " + mSku), null);
        } else {
            Purchase purchase = new Purchase(mSku, mPayload, "GPA." + UUID.randomUUID(), UUID.randomUUID().toString());
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        }
        return true;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        checkNotAsync("consume");
        Log.i(TAG, "consumed " + purchase.getSku());
        if (listener != null) {
            listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
        }
    }

    /**
     * Dispose only logs; the real helper unbinds its service connection and refuses later calls
     * once disposed.
     */
    public void dispose() throws IabAsyncInProgressException {
        checkNotAsync("dispose");
        Log.i(TAG, "disposed");
    }
}
