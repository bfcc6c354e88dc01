// Stand-in for Google Play billing's SkuDetails: a product offered by the store.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String type;
    private final String price;
    private final String subscriptionPeriod;

    /**
     * Takes fields directly; Play billing's SkuDetails is parsed from a JSON string.
     */
    public SkuDetails(String sku, String type, String price, String subscriptionPeriod) {
        this.sku = sku;
        this.type = type;
        this.price = price;
        this.subscriptionPeriod = subscriptionPeriod;
    }

    public String c() { return sku; }
    public String b() { return price; }
    public String e() { return type; }
    public String d() { return subscriptionPeriod; }
}
