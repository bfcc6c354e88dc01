// Stand-in for Google Play billing's purchases-updated listener (obfuscated name i).
package com.android.billingclient.api;

import java.util.List;

public interface i {
    void a(BillingResult billingResult, List<Purchase> purchases);
}
