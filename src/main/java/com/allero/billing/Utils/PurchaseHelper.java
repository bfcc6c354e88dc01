/*
 * Wraps a BillingManager for one Activity. startBillingClient builds the SKU catalog from string
 * resources, creates the manager, and on connection requests details for in-app and subscription
 * SKUs. Those details arrive through SkuDetailsListener into skuDetailsBySku, which
 * makePurchaseBySku needs before it can start a purchase; a purchase asked for too early is
 * remembered in pendingSku and retried when details arrive. Queried purchases are turned into
 * boolean licence preferences, saved per-SKU strings and PurchaseListener callbacks. The static
 * SKU fields are shared by all instances and are filled only when buildCatalog runs, and destroy
 * releases the manager.
 */
package com.allero.billing.Utils;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.allero.brinetix.sheetstunes.R;
import com.allero.brinetix.sheetstunes.ads.SheetDownloader;
import app.download.AppUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class PurchaseHelper {

	/**
	 * Static, so other classes such as AboutActivity's purchase listener read them; they stay null
	 * until buildCatalog has run in some instance.
	 */
	public static String skuAdsId;
	public static String skuAdsSubscription;
	public static String skuMusicId;
	public static String skuMusicSubscription;
	public static String skuHymnBook;
	
    private BillingManager billingManager = null;
    private PurchaseListener purchaseListener = null;
    private SetupListener setupListener = null;
    private final String logTag = "PurchaseHelper";
    CatalogEntry placeholderEntry = null;
    CatalogEntry adsEntry = null;
    CatalogEntry adsSubscriptionEntry = null;
    CatalogEntry hymnBookEntry = null;
    CatalogEntry musicEntry = null;
    CatalogEntry musicSubscriptionEntry = null;
    CatalogEntry spareEntry = null;
    Activity activity = null;
    /**
     * Maps each SKU string to its CatalogEntry; the purchase listener receives the entry looked up
     * here, or null for a SKU that is not in it.
     */
    Hashtable<String, CatalogEntry> catalogEntries = null;
    /**
     * Filled by SkuDetailsListener and null until the first response it accepts; the first details
     * stored for a SKU are kept over later ones.
     */
    Hashtable<String, SkuDetails> skuDetailsBySku = null;
    /**
     * SKU whose purchase was requested before its details arrived; only the latest such request is
     * kept.
     */
    private String pendingSku = null;
    private boolean ready = true;
	/**
	 * Counts onPurchasesQueried calls and is only logged.
	 */
	private int purchaseUpdateCount = 0;

    public PurchaseHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Reads the SKUs from resources into the static fields and builds catalogEntries. The music
     * subscription and hymn book SKUs are left out of the table when their resource equals "NONE"
     * in any case. An exception while filling the table is logged and leaves it partly filled.
     */
    private void buildCatalog() {
        skuAdsId = activity.getString(R.string.skuAdsId);
        skuAdsSubscription = activity.getString(R.string.skuAdsSubscription);
        skuMusicId = activity.getString(R.string.skuMusicId);
        skuMusicSubscription = activity.getString(R.string.skuMusicSubcription);
        skuHymnBook = activity.getString(R.string.skuHymnBook);

        adsEntry = new CatalogEntry(skuAdsId, R.string.skuAdsId, CatalogEntry.PurchaseType.MANAGED);
        adsSubscriptionEntry = new CatalogEntry(skuAdsSubscription, R.string.skuAdsSubscription, CatalogEntry.PurchaseType.SUBSCRIPTION);
        musicEntry = new CatalogEntry(skuMusicId, R.string.skuMusicId, CatalogEntry.PurchaseType.MANAGED);
        musicSubscriptionEntry = new CatalogEntry(skuMusicSubscription, R.string.skuAdsSubscription, CatalogEntry.PurchaseType.SUBSCRIPTION);
        hymnBookEntry = new CatalogEntry(skuHymnBook, R.string.skuHymnBook, CatalogEntry.PurchaseType.MANAGED);

        catalogEntries = new Hashtable<>();
        try {
            catalogEntries.put(skuAdsId, adsEntry);
            catalogEntries.put(skuAdsSubscription, adsSubscriptionEntry);
            catalogEntries.put(skuMusicId, musicEntry);
            if (!skuMusicSubscription.equalsIgnoreCase("NONE")) {
                catalogEntries.put(skuMusicSubscription, musicSubscriptionEntry);
            }
            if (!skuHymnBook.equalsIgnoreCase("NONE")) {
                catalogEntries.put(skuHymnBook, hymnBookEntry);
            }

        } catch (Exception ex) {
            Log.d(logTag, ex.toString());
        }
    }

    /**
     * Nulls the reference after destroying, so later queryPurchases2 and makePurchaseBySku calls
     * do nothing; if destroy throws, the reference is kept.
     */
    public void destroy() {
        if (billingManager != null) {
            try {
                Log.d(logTag, "Calling billingManager.destroy()");
                billingManager.destroy();
                billingManager = null;
            } catch (Exception ex) {
                Log.d(logTag, "calling billingManager.destroy() failed " + ex.toString());
            }
        }
    }

    /**
     * Asks the manager for owned purchases; does nothing while SheetDownloader.forceRedownload is
     * set or when no manager exists, before startBillingClient or after destroy.
     */
    public void queryPurchases2() {
    	if (!SheetDownloader.forceRedownload && null != billingManager) {
    		try {
    			billingManager.queryPurchases();
    		} catch (Exception ex) {
                Log.d(logTag, "queryPurchases() failed " + ex.toString());
            }
    	}
    }
    
    /**
     * Needs a manager: without one the request is dropped and not even parked in pendingSku.
     * Exceptions, including any from the purchase call, are logged rather than thrown.
     */
    public void makePurchaseBySku(String sku) {
        try {
            Log.d(logTag, "akePurchaseBySku About to call BillingManager for Purchase");
            if (null != billingManager) {
                // Until the SKU's details have arrived it cannot be bought: it is bought when they do.
                if (skuDetailsBySku == null || !skuDetailsBySku.containsKey(sku)) {
                    pendingSku = sku;
                }
                // makePurchase2 is called only inside the true branch of this conditional, so the
                // purchase starts only when details for the SKU are cached; its result is just
                // logged.
                Log.d(logTag, skuDetailsBySku != null && skuDetailsBySku.containsKey(sku) ?
                        "makePurchaseBySku " + sku + " result: " + billingManager.makePurchase2(skuDetailsBySku.get(sku)) : "Sku does not exist in Catalog Table, did you Initialize Catalog?");
            }
        } catch (Exception ex) {
            Log.d(logTag, "makePurchaseBySku failed ..." + ex.toString());
        }
    }

    public void setSetupListener(SetupListener listener) {
        setupListener = listener;
    }

    public void setPurchaseListener(PurchaseListener listener) {
        purchaseListener = listener;
    }


    /**
     * Nothing else in the helper works until this runs: it fills the catalog and static SKUs, then
     * creates the manager with the listener below, whose callbacks drive the rest.
     */
    public void startBillingClient() {

        buildCatalog();

        Log.d(logTag, "BillingManager object created.");
        billingManager = new BillingManager(activity, new BillingManager.BillingUpdatesListener() {

            // Treats the list as the full set of owned purchases: each SKU found sets its
            // preference to true, and after the loop each ads and hymn book flag not seen is reset
            // to false. For example, a list holding only the music SKU leaves validMusicLicense
            // true and islicensed and adsSubscription false.
            @Override
            public void onPurchasesQueried(List<Purchase> purchases) {

                Log.d(logTag, "onPurchasesUpdated purchases: " + purchases.size() + " type: " );

                boolean licenseValid = false;
                boolean subscriptionDetected = false;
                boolean hymnBookLicensed = false;
                
        		purchaseUpdateCount++;
        	    Log.d(logTag, "onPurchasesUpdated() debugPurchaseUpdatedCount =" + purchaseUpdateCount);
                for (Purchase purchase : purchases) {
                	// A purchase can yield several SKUs here, and each one goes through every
                	// check below.
                	List<String> skuPurchased = purchase.f();
                    for (String sku : skuPurchased) {

                        Log.d(logTag, "OrderID: " + purchase.a() + " Sku: " + sku);

                        // save the orderId for refund purpose
                        AppUtils.setStringPreference(activity, sku + ":orderId", purchase.a());

                        // SKUs are compared case-insensitively against the resource strings, not
                        // against the static fields.
                        if (activity.getString(R.string.skuAdsId).equalsIgnoreCase(sku)) {
                            Log.d(logTag, "skuAdsId detected");
                            // Both ads SKUs set SheetDownloader.showProgress, which AboutActivity
                            // checks to skip its banner and interstitial.
                            SheetDownloader.showProgress = true;
                            licenseValid = true;
                            AppUtils.setBooleanPreference(activity, "islicensed", true);
                        }

                        // A subscription also sets licenseValid, so islicensed is not reset to
                        // false after the loop.
                        if (activity.getString(R.string.skuAdsSubscription).equalsIgnoreCase(sku)) {
                            Log.d(logTag, "skuAdsSubscription detected.");
                            SheetDownloader.showProgress = true;
                            subscriptionDetected = true;
                            AppUtils.setBooleanPreference(activity, "adsSubscription", true);
                            licenseValid = true;
                        }

                        if (activity.getString(R.string.skuMusicId).equalsIgnoreCase(sku)) {
                            SheetDownloader.autoRetry = true;
                            AppUtils.setBooleanPreference(activity, "validMusicLicense", true);
                        }

                        if (activity.getString(R.string.skuMusicSubcription).equalsIgnoreCase(sku)) {
                            SheetDownloader.autoRetry = true;
                            AppUtils.setBooleanPreference(activity, "MusicSubscription", true);
                        }
                        
                        // The preference key is the SKU plus "-license", the same key reset after
                        // the loop when no hymn book SKU is seen.
                        if (activity.getString(R.string.skuHymnBook).equalsIgnoreCase(sku)) {
                            hymnBookLicensed = true;
                            AppUtils.setBooleanPreference(activity, sku + "-license", true);
                        }

                        // A failure here is logged per SKU, so the remaining SKUs still reach the
                        // listener.
                        try {
                            AppUtils.setStringPreference(activity, sku + "-token", purchase.d());
                            Log.d(logTag, "sku: " + sku + " Purchase Token is saved.");
                        }
                        catch (Exception ex) {
                            Log.d(logTag, "Error obtaining Token for sku " + sku + "\n" + ex.toString());
                        }

                        if (null != purchaseListener) {
                            // The listener gets null for SKUs missing from catalogEntries; its
                            // exceptions are caught so one failing callback does not end the loop.
                            try { purchaseListener.onPurchaseSucceeded(catalogEntries.get(sku)); } catch (Exception ex) { Log.d(logTag, "After calling listener.purchaseSucceeded() " + ex.toString()); }
                        }
                    }
                }

                if (!licenseValid) {
                    AppUtils.setBooleanPreference(activity, "islicensed", false);
                }

                if (!subscriptionDetected) {
                    AppUtils.setBooleanPreference(activity, "adsSubscription", false);
                }

                // The music flags are cleared only when the static SheetDownloader.autoRetry is
                // false; this method sets that flag but never clears it.
                if (!SheetDownloader.autoRetry) {
                    AppUtils.setBooleanPreference(activity, "validMusicLicense", false);
                    AppUtils.setBooleanPreference(activity, "MusicSubscription", false);
                }
                
                if (!hymnBookLicensed) {
                    AppUtils.setBooleanPreference(activity, activity.getString(R.string.skuHymnBook) + "-license", false);
                }
            }

            // Forwards the failure to the listener; unlike the success callback, exceptions from
            // it are not caught here.
            @Override
            public void onPurchaseFailed(String sku, int responseCode) {
                Log.d(logTag, "onPurchaseFailed() PURCHASE Canceled " + responseCode);
                if (null != purchaseListener) {
                    purchaseListener.onPurchaseFailed2(sku, responseCode);
                }
            }

            // Issues two detail queries, in-app first and then subscriptions, each with its own
            // SkuDetailsListener writing into the same skuDetailsBySku. setupListener is called
            // after both requests are issued; their responses come through SkuDetailsListener.
            @Override
            public void onConnected() {
                Log.d(logTag, "onBillingClientSetupFinished()");
                final List<String> skuListInApp = new ArrayList<String>();
                Log.d(logTag, "onBillingClientSetupFinished()  " + String.valueOf(R.string.skuAdsId));
                skuListInApp.add(activity.getString(R.string.skuAdsId));
                skuListInApp.add(activity.getString(R.string.skuMusicId));
                skuListInApp.add(activity.getString(R.string.skuHymnBook));
                billingManager.querySkuDetailsAsync("inapp", skuListInApp, new SkuDetailsListener());
                skuListInApp.clear();
                skuListInApp.add(activity.getString(R.string.skuAdsSubscription));
                skuListInApp.add(activity.getString(R.string.skuMusicSubcription));
                billingManager.querySkuDetailsAsync("subs", skuListInApp, new SkuDetailsListener());

                if (null != setupListener) {
                    setupListener.onSetupFinished();
                }
            }

        });
    }

    /**
     * Acts only when a() returns 0; any other result leaves the cache, pendingSku and
     * SheetDownloader.enabled untouched. Each entry is cached under c() and the value of b() is
     * saved as a string preference under the same key.
     */
    private class SkuDetailsListener implements SkuDetailsResponseListener {
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
            if (billingResult.a() == 0) {
                if (null != skuDetailsList) {
                    Log.d(logTag, "onSkuDetailsResponse " + skuDetailsList.size() + " responseCode: " + billingResult.a());
                    if (null == skuDetailsBySku) {
                        skuDetailsBySku = new Hashtable<>();
                    }
                    for (SkuDetails details : skuDetailsList) {
                        if (!skuDetailsBySku.containsKey(details.c())) {
                            skuDetailsBySku.put(details.c(), details);
                        }

                        // save it, for future use
                        AppUtils.setStringPreference(activity, details.c(), details.b());
                        Log.d(logTag, details.c()+ ":" + details.b() + " Type:" + details.e() + "  Subsc Period: " + details.d());
                    }
                    // pendingSku is cleared before the retry so a later response cannot buy the
                    // same SKU again.
                    if (pendingSku != null && skuDetailsBySku.containsKey(pendingSku)) {
                        String sku = pendingSku;
                        pendingSku = null;
                        makePurchaseBySku(sku);
                    }
                }

                // Set whenever a() returned 0, even if the list was null.
                SheetDownloader.enabled = true;
                boolean isFromPlayStore = true;
                if (isFromPlayStore && SheetDownloader.showErrorToasts) {
                    Log.d(logTag, "This App is from Google Play");
                }

            }
        }
    }

    /**
     * Implemented by the hosting screen; onPurchaseSucceeded runs for every SKU in every queried
     * purchase, not only newly bought ones.
     */
    public interface PurchaseListener {
        public void onPurchaseSucceeded(CatalogEntry entry);
        public void onPurchaseFailed2(String skuFailed, int responseCode);

    }

    /**
     * Called from onConnected after the details requests are issued.
     */
    public interface SetupListener {
        public void onSetupFinished();
    }
}
