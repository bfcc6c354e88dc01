// Stand-in for Google Play billing's purchases-query answer listener (obfuscated name h).
package com.android.billingclient.api;

import java.util.List;

public interface h {
    void a(BillingResult billingResult, List<Purchase> purchases);
}
