// Stand-in for Google Play billing's acknowledge-answer listener (obfuscated name b_2).
package com.android.billingclient.api;

public interface b_2 {
    void a(BillingResult billingResult);
}
