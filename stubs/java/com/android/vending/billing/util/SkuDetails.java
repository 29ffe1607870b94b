// Stand-in for Google Play billing's SkuDetails: one product of the store's catalogue.
package com.android.vending.billing.util;

public class SkuDetails {
    private final String mSku;
    private final String mTitle;
    private final String mPrice;
    private final long mPriceAmountMicros;
    private final String mPriceCurrencyCode;
    private final String mDescription;

    /**
     * Built from separate fields, where the real class parses the store's JSON response.
     */
    public SkuDetails(String sku, String title, String price, long priceAmountMicros, String priceCurrencyCode,
                      String description) {
        mSku = sku;
        mTitle = title;
        mPrice = price;
        mPriceAmountMicros = priceAmountMicros;
        mPriceCurrencyCode = priceCurrencyCode;
        mDescription = description;
    }

    public String getSku() { return mSku; }
    public String getTitle() { return mTitle; }
    public String getPrice() { return mPrice; }
    public long getPriceAmountMicros() { return mPriceAmountMicros; }
    public String getPriceCurrencyCode() { return mPriceCurrencyCode; }
    public String getDescription() { return mDescription; }
}
