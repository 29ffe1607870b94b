// Stand-in for Google Play billing's Inventory: the details of the SKUs a query found.
package com.android.vending.billing.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only SKU details; the real class also keeps owned purchases.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<>();

    public boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }
}
