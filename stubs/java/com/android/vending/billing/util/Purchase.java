// Stand-in for Google Play billing's Purchase: made from the purchase request, unsigned.
package com.android.vending.billing.util;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Purchase {
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mOrderId;
    private final String mToken;
    private final String mOriginalJson;

    public Purchase(String sku, String developerPayload, String orderId, String token) {
        mSku = sku;
        mDeveloperPayload = developerPayload;
        mOrderId = orderId;
        mToken = token;
        Map<String, String> json = new HashMap<>();
        json.put("orderId", orderId);
        json.put("productId", sku);
        json.put("purchaseToken", token);
        json.put("developerPayload", developerPayload);
        mOriginalJson = new JSONObject(json).toString();
    }

    public String getSku() { return mSku; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getOrderId() { return mOrderId; }
    public String getToken() { return mToken; }
    /**
     * Always empty; the real class returns the store's signature of the original JSON.
     */
    public String getSignature() { return ""; }
    public String getOriginalJson() { return mOriginalJson; }
}
