/*
 * Wraps a billing client so one object connects it, reports owned purchases, caches product
 * details and starts purchase flows, passing outcomes to a BillingUpdatesListener. The constructor
 * calls startConnection, which builds the client with purchasesUpdatedListener and connects with a
 * task that runs queryPurchases. queryPurchases chains two lookups, "inapp" then "subs", and
 * passes the merged list to this class's own a method, which forwards it to the listener. Purchase
 * updates go through handlePurchase. The connected flag, set by the connection callbacks, decides
 * whether runWhenConnected runs a task at once or reconnects first.
 */
package com.allero.billing.Utils;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.billingclient.api.e;
import com.android.billingclient.api.h;
import com.android.billingclient.api.i;
import com.android.billingclient.api.j;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class BillingManager implements h {

    private static final String TAG = "BillingManager";

    /**
     * Callbacks the manager raises: onConnected after each successful setup, onPurchasesQueried
     * with the merged purchase list, and onPurchaseFailed with a label and the raw result code.
     */
    public interface BillingUpdatesListener {
        void onConnected();
        void onPurchasesQueried(List<Purchase> purchases);
        void onPurchaseFailed(String errorMsg, int errorCode);
    }

    /**
     * Set true only by a setup result of 0 and set false on disconnect; runWhenConnected reads it
     * to decide whether to reconnect before running a task.
     */
    private boolean connected = false;

    /**
     * Created on the first product-details response and keyed by detail.c(); the first detail
     * stored for a key is kept and later ones with the same key are ignored. Until then it is
     * null, so readers must allow for null.
     */
    Hashtable<String, SkuDetails> skuDetailsCache = null;

    /**
     * Built by startConnection and set to null by destroy; queryPurchases, makePurchase2 and
     * querySkuDetailsAsync use it without a null check, so they need a client built after any
     * destroy.
     */
    private com.android.billingclient.api.c_2 billingClient = null;
    private final Activity activity;
    private final BillingUpdatesListener listener;

    /**
     * Runs the task directly when connected, otherwise reconnects and lets the setup callback run
     * it. Any exception, including one thrown by a task run directly, is swallowed here, so
     * callers get no error signal.
     */
    private void runWhenConnected(final Runnable task) {
        try {

            if (connected) task.run(); else connectBillingClient(task);

        } catch (Exception ex) {
        }
    }

    /**
     * Both fields are assigned before startConnection, so the connection callbacks that follow can
     * already reach the listener.
     */
    public BillingManager(Activity act, BillingUpdatesListener updatesListener) {
        Log.d(TAG, "Creating Billing client.");

        activity = act;
        listener = updatesListener;

        startConnection();
    }

    @Override
    public void a(BillingResult responseCode, List<Purchase> purchases) {
        // Forwards the list unchanged and ignores the result; with no listener the list is only
        // logged.
        if (listener != null) listener.onPurchasesQueried(purchases);
        else Log.d(TAG, "onQueryPurchasesResponse mBillingUpdatesListener is null");
    }


    /**
     * Asks for in-app purchases, then for subscriptions, and hands both on as one answer, so the
     * listener sees every owned purchase at once.
     */
    public void queryPurchases() {
        Log.d(TAG, "QueryPurchaseAsync() calling InApp Purchases first");
        // The "subs" request is made only from inside the first callback, so the two answers
        // arrive in order and inAppPurchases is captured for the merge.
        billingClient.f("inapp", new h() {
            @Override
            public void a(BillingResult inAppResult, final List<Purchase> inAppPurchases) {
                Log.d(TAG, "QueryPurchaseAsync() calling InApp Purchases 2nd");
                billingClient.f("subs", new h() {
                    @Override
                    public void a(BillingResult subsResult, List<Purchase> subsPurchases) {
                        // Copies the first list before appending so inAppPurchases is not changed;
                        // 2 in-app and 1 subscription purchase give the listener 3. Only
                        // subsResult is passed on, inAppResult is not.
                        List<Purchase> purchases = new ArrayList<Purchase>(inAppPurchases);
                        purchases.addAll(subsPurchases);
                        BillingManager.this.a(subsResult, purchases);
                    }
                });
            }
        });
    }

    public void destroy()
    {
        // Acts only when a client exists and its c() returns true; otherwise the field is left as
        // it is.
        if (billingClient != null && billingClient.c()) {
            Log.d(TAG, "Destroying the Billing manager.");
            billingClient.b();
            billingClient = null;
        }
    }

    /**
     * Registered on the client in startConnection. A result of 0 with a non-null list sends each
     * purchase to handlePurchase, 1 is reported as USER_CANCELED, and anything else, including 0
     * with a null list, is reported as OTHER with the raw code.
     */
    private i purchasesUpdatedListener = new i() {
        @Override
        public void a(BillingResult billingResult, List<Purchase> purchases) {

            if(billingResult.a() == 0 && purchases != null){
                for(Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            }
            else if (billingResult.a() == 1) {
                Log.d(TAG, "onPurchasesUpdated User Cancelled Purchase Flow");
                listener.onPurchaseFailed("USER_CANCELED", billingResult.a());
            }
            else {
                listener.onPurchaseFailed("OTHER", billingResult.a());
            }
        }
    };

    /**
     * Only logs the result code; nothing is passed to the listener.
     */
    com.android.billingclient.api.b_2 acknowledgeListener = new com.android.billingclient.api.b_2() {
        @Override
        public void a(BillingResult billingResult) {
            Log.d(TAG, "onAcknowledgePurchaseResponse() " + billingResult.a());
        }
    };




    /**
     * For a purchase in state 1 whose g() returns false, builds params from purchase.d() and hands
     * them to the client with acknowledgeListener. A purchase that g() flags, or any other state,
     * causes no client call, so the same purchase can arrive twice.
     */
    void handlePurchase(Purchase purchase) {

        Log.d(TAG, "BillingManager handlePurchase Purchase State: " + purchase.c());
        // 1 is the purchased state
        if (purchase.c() == 1) {
            if (!purchase.g()) {
                com.android.billingclient.api.a_2 acknowledgePurchaseParams =
                    com.android.billingclient.api.a_2.b()
                            .b(purchase.d())
                            .a();
                billingClient.a(acknowledgePurchaseParams, acknowledgeListener);
            }
        }
        else {
            Log.d(TAG, "BillingManager not purchase");
        }
    }

    /**
     * Replaces the client field with a new client wired to purchasesUpdatedListener, then connects
     * with a task that runs queryPurchases, so each successful setup started here refreshes the
     * owned purchases.
     */
    public void startConnection(){
        billingClient = com.android.billingclient.api.c_2.e(activity)
        .c(purchasesUpdatedListener)
        .b()
        .a();
        Log.d(TAG, "BillingManager.initialize() billingClient initialized");

        connectBillingClient(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "initialize() ");
                queryPurchases();
            }
        });
    }

    /**
     * Builds flow params from the details and launches with the stored activity, returning the
     * launch result code at once; the purchase outcome arrives later through
     * purchasesUpdatedListener. A null skuDetails throws at the first log line.
     */
    public int makePurchase2(SkuDetails skuDetails)
    {
        Log.d(TAG, "BillManager makePurchase SKU:" + skuDetails.c());

        com.android.billingclient.api.f flowParams = com.android.billingclient.api.f.b()
                .b(skuDetails)
                .a();
        int responseCode = billingClient.d(activity, flowParams).a();
        Log.d(TAG, "makePurchase() responseCode="+responseCode);

        return responseCode;
    }

    public void querySkuDetailsAsync(final String itemType, final List<String> skuList, final SkuDetailsResponseListener listener){

        // Creating a runnable from the request to use it inside our connection retry policy below
        final Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                // Query the purchase async
                try {

                    // The SKU list and item type are set on the builder before a() builds the
                    // request params.
                    j.a_2 params = j.c();
                    params.b(skuList).c(itemType);
                    billingClient.g(params.a(), new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult,List<SkuDetails> skuDetailsList) {
                                    if (skuDetailsCache == null) skuDetailsCache = new Hashtable<String, SkuDetails>();

                                    for (SkuDetails detail : skuDetailsList) {
                                        Log.d(TAG, "onSkuDetailsResponse SKUDetails: " + detail.c());
                                        if (!skuDetailsCache.containsKey(detail.c())) skuDetailsCache.put(detail.c(), detail);
                                    }
                                    // The caller's listener gets the full list as returned,
                                    // including entries that were already cached.
                                    listener.onSkuDetailsResponse(billingResult, skuDetailsList);
                                }
                            }
                    );
                } catch (Exception ex) {
                    // A failure while building or sending the request is only logged with the item
                    // type, and the caller's listener is never called.
                    Log.d(TAG, "querySkuDetailsAsync itemType: " + itemType);
                }
            }
        };

        try {
            // When not connected, the request waits for a new setup; if that setup does not return
            // 0, the request is never sent.
            runWhenConnected(queryRequest);
        } catch (Exception ex) {}
    }

    /**
     * Starts a connection whose callbacks keep connected up to date. On a result of 0 it sets
     * connected, tells the listener, then runs the task, logging any exception it throws instead
     * of passing it on. Any other result leaves connected unchanged, skips the listener and drops
     * the task.
     */
    public void connectBillingClient(final Runnable task){

        billingClient.h(new e() {
            @Override
            public void a() {
                // Disconnect only clears the flag; nothing reconnects here, so the next
                // runWhenConnected call does it.
                connected = false;
                Log.d(TAG, "billingClient onBillingServiceDisconnected()");
            }

            @Override
            public void b(BillingResult billingResult) {
                if(billingResult.a() == 0) {
                    connected = true;
                    Log.d(TAG, "billingClient Connected. onBillingSetupFinished");
                    // onConnected fires before the task runs, so at startup the listener hears of
                    // the connection before queryPurchases is called.
                    if (listener != null) listener.onConnected();

                        if (task != null) {
                            try {
                                task.run();
                            } catch (Exception ex) {
                                Log.d(TAG, "BillingManager.startConnection error in Runnable " + ex.toString());
                            }
                        }
                }

            }
        });
    }

}
