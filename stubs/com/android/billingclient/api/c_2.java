// Stand-in for Google Play billing's BillingClient (obfuscated name c_2; no store is reachable here):
// connects and sells nothing, unless a test registers products / owned purchases through the static hooks.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class c_2 {
    private static final List<SkuDetails> products = new ArrayList<>();
    private static final Map<String, List<Purchase>> ownedPurchases = new HashMap<>();

    private final i purchasesUpdatedListener;
    private boolean ready;

    private c_2(i purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static a e(Context context) {
        return new a();
    }

    public static class a {
        private i purchasesUpdatedListener;

        public a c(i purchasesUpdatedListener) {
            this.purchasesUpdatedListener = purchasesUpdatedListener;
            return this;
        }

        /** Enables pending purchases: nothing to do here. */
        public a b() {
            return this;
        }

        public c_2 a() {
            return new c_2(purchasesUpdatedListener);
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Setup always reports code 0 at once, and the disconnect callback a() is never called.
     */
    public void h(final e listener) {
        ready = true;
        post(() -> listener.b(new BillingResult(0, "")));
    }

    public boolean c() {
        return ready;
    }

    public void b() {
        ready = false;
    }

    /**
     * Queries answer even when not connected, whereas Play billing reports the service as
     * disconnected.
     */
    public void f(String itemType, final h listener) {
        List<Purchase> owned = ownedPurchases.get(itemType);
        final List<Purchase> result = owned == null ? new ArrayList<>() : new ArrayList<>(owned);
        post(() -> listener.a(new BillingResult(0, ""), result));
    }

    public void g(j params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> result = new ArrayList<>();
        for (SkuDetails details : products) {
            if (params.skus.contains(details.c()) && details.e().equals(params.itemType)) {
                result.add(details);
            }
        }
        post(() -> listener.onSkuDetailsResponse(new BillingResult(0, ""), result));
    }

    /**
     * Shows no purchase screen: every flow fails with code 4, also sent to the purchases-updated
     * listener with a null list.
     */
    public BillingResult d(Activity activity, f params) {
        final BillingResult result = new BillingResult(4, "Item unavailable");
        if (purchasesUpdatedListener != null) {
            post(() -> purchasesUpdatedListener.a(result, null));
        }
        return result;
    }

    public void a(a_2 params, final b_2 listener) {
        post(() -> listener.a(new BillingResult(0, "")));
    }

    // Test hooks: only tests call these.

    public static void addProduct(SkuDetails details) {
        products.add(details);
    }

    public static void addOwnedPurchase(String itemType, Purchase purchase) {
        List<Purchase> list = ownedPurchases.get(itemType);
        if (list == null) {
            list = new ArrayList<>();
            ownedPurchases.put(itemType, list);
        }
        list.add(purchase);
    }

    public static void reset() {
        products.clear();
        ownedPurchases.clear();
    }
}
