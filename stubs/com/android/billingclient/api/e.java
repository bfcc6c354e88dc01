// Stand-in for Google Play billing's client state listener (obfuscated name e).
package com.android.billingclient.api;

public interface e {
    /** Disconnected from the store. */
    void a();

    /** Setup finished. */
    void b(BillingResult billingResult);
}
