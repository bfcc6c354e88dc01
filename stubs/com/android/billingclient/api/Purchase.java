// Stand-in for Google Play billing's Purchase: an owned purchase as the store reports it.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String orderId;
    private final String purchaseToken;
    private final List<String> skus;
    private final int purchaseState;
    private final boolean acknowledged;

    /**
     * Takes fields directly; Play billing's Purchase is built from the purchase JSON and a
     * signature.
     */
    public Purchase(String orderId, String purchaseToken, List<String> skus, int purchaseState, boolean acknowledged) {
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.skus = skus;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
    }

    public String a() { return orderId; }
    public int c() { return purchaseState; }
    public String d() { return purchaseToken; }
    public List<String> f() { return skus; }
    public boolean g() { return acknowledged; }
}
