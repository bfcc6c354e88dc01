/*
 * Runs one purchase for the CatalogEntry passed in the "Catalog" Intent extra and can save an
 * extra boolean preference (settingKey, settingValue) on success. The static
 * SheetDownloader.forceRedownload picks the path: when false, setupBilling makes a PurchaseHelper
 * and calls makePurchase once its setup finishes; when true, setupAmazonIAP2 registers a
 * PurchaseListener with a LicenseListener, onStart passes the catalog SKU to b.a.a.a.b_2.a, and
 * onProductDataResult calls makePurchase while a purchase is pending. Results arrive in
 * purchaseListener or LicenseListener, which record the license in preferences and static
 * SheetDownloader flags; dismissing a result dialog leaves the activity.
 */
package com.allero.billing.Utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;

import billing.amazon.AmazonPurchaseManager;
import billing.amazon.PurchaseListener;
import app.download.AppUtils;
import b.a.a.a.d.i;

import com.allero.brinetix.sheetstunes.R;
import com.allero.brinetix.sheetstunes.ads.SheetDownloader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class InAppBillingActivity extends Activity {

    private static final String TAG = "InAppBillingActivity";

    /**
     * Set only by setupBilling; stays null on the forceRedownload path, which is why makePurchase
     * and onDestroy check it.
     */
    PurchaseHelper billingManager = null; //Use Google Play Library
    private Activity activity = null;
    private String settingKey = null;
    /**
     * Read from the Intent only when settingKey is present; otherwise it stays false.
     */
    private boolean settingValue = false;


    AmazonPurchaseManager amazonCatalog = null;
    /**
     * Starts true so the first successful product-data result triggers makePurchase; any purchase
     * result clears it, so later product-data results start no new purchase.
     */
    boolean pendingPurchase = true;

    /**
     * Null unless the Intent had a "Catalog" extra. setupBilling stops without it, but onStart,
     * makePurchase and onPurchaseResult read catalog.sku unchecked and rely on it being set.
     */
    CatalogEntry catalog;
    protected boolean purchased;

    /**
     * Builds three entries from string resources, two MANAGED and one SUBSCRIPTION, wraps them in
     * AmazonPurchaseManager, and registers a PurchaseListener bound to this activity and a new
     * LicenseListener.
     */
    private void setupAmazonIAP2()
    {
        ArrayList<CatalogEntry> skuMap = new ArrayList<>();
        skuMap.add(new CatalogEntry(getString(R.string.skuAdsId), R.string.skuAdsId, CatalogEntry.PurchaseType.MANAGED));
        skuMap.add(new CatalogEntry(getString(R.string.skuMusicId), R.string.skuMusicId, CatalogEntry.PurchaseType.MANAGED));
        skuMap.add(new CatalogEntry(getString(R.string.skuAdsSubscription), R.string.skuAdsSubscription, CatalogEntry.PurchaseType.SUBSCRIPTION));

        amazonCatalog = new AmazonPurchaseManager(skuMap);

        final PurchaseListener pl = new PurchaseListener(amazonCatalog);
        pl.setContext(this);
        pl.setCallback(new LicenseListener());

        // The application context goes to the registration call while the listener keeps the
        // activity through setContext.
        b.a.a.a.b_2.f(getApplicationContext(), pl);
    }

    /**
     * {@link DialogInterface.OnClickListener} that leaves the activity when the dialog button is clicked
     */
    DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // onBackPressed here only calls the superclass, so dismissing a result dialog closes
            // this activity.
            activity.onBackPressed();
        }
    };


    /**
     * Turns the callbacks registered in setupAmazonIAP2 into license state: preferences, the
     * static SheetDownloader flags and the purchased field.
     */
    private class LicenseListener implements PurchaseListener.PurchaseCallback {

        /**
         * Null until onUserIdResult reports 0; while null, updateLicenses skips the per-user
         * preference.
         */
        String currentUserId = null;

        @Override
        public void onPurchaseResult(int responseCode, String purchaseToken) {
            // Cleared before the switch so any outcome, success or failure, keeps
            // onProductDataResult from starting another purchase.
            pendingPurchase = false;
            switch (responseCode) {
                case 0://SUCCESS
                case 1://ALREADY_ENTITLED,
                    // Codes 0 and 1 share this path and both mark catalog.sku licensed; only the
                    // message differs, with 1 showing the restored text.
                    String purchaseSuccessMsg = activity.getString(R.string.purchaseSuccessMsg);
                    if (responseCode == 1) purchaseSuccessMsg = activity.getString(R.string.purchaseRestored);

                    updateLicenses(catalog.sku, true);
                    AppUtils.showTitledAlertWithListener(purchaseSuccessMsg, activity.getString(R.string.purchaseSuccessTitle), activity, dismissListener);
                    if (bookNameText != null) bookNameText.setText(purchaseSuccessMsg);
                    break;
                default:
                    // Any other code shows the failure message, changes no license, and still
                    // closes the activity when dismissed.
                    AppUtils.showMessageWithListener(activity.getString(R.string.purchaseHasFailedMsg), activity, dismissListener);
            }
        }

        @Override
        public void onProductDataResult(int responseCode, java.util.ArrayList< String > failedSKUs) {
            Log.d(TAG, "onItemDataResponse status:" + responseCode);
            switch (responseCode) {
                case 0://SUCCESS
                    // Only a result of 0 with a purchase still pending starts the purchase; other
                    // codes are only logged.
                    if (pendingPurchase) {
                        try {
                            makePurchase();
                        } catch (Exception ex) {
                            Log.d(TAG, "Error makePurchase " + ex.toString());
                        }
                    }
                    break;
            }
        }

        @Override
        public void onUserIdResult(int responseCode, String userId) {
            Log.d(TAG, "onGetIdResponse status: " + responseCode);
            switch (responseCode) {
                case 0://SUCCESS
                    currentUserId = userId;
                    Log.d(TAG, "onGetIdResponse setting loginID: " + userId);
                    break;
            }
        }

        @Override
        public void onSkuRevoked(String sku) {}

        @Override
        public void onPurchaseFulfilled(String sku, boolean isValid) {
            // isValid is passed through, so an invalid result sets purchased,
            // SheetDownloader.showProgress or SheetDownloader.autoRetry and validMusicLicense to
            // false for the matching SKU.
            updateLicenses(sku, isValid);
        }

        /**
         * Compares sku case-insensitively with resource SKUs: the ads SKU or ads subscription
         * update purchased and SheetDownloader.showProgress, and the music SKU or music
         * subscription update SheetDownloader.autoRetry and validMusicLicense. A subscription SKU
         * also sets its own preference to true whatever isValid is. Then, for every sku, a
         * per-user flag is set when a user id is known, and the Intent setting is saved when
         * settingKey was given.
         */
        private void updateLicenses(String sku, boolean isValid) {

            if (sku.equalsIgnoreCase(getString(R.string.skuAdsId)) || sku.equalsIgnoreCase(getString(R.string.skuAdsSubscription))) {

                purchased = isValid;
                SheetDownloader.showProgress = isValid;

                Log.d(TAG, "setLicensesInfo sku: " + sku + " licensed? " + isValid);

                if (sku.equalsIgnoreCase(getString(R.string.skuAdsSubscription)) ) AppUtils.setBooleanPreference(activity, "adsSubscription", true);
            }

            if (sku.equalsIgnoreCase(getString(R.string.skuMusicId)) || sku.equalsIgnoreCase(getString(R.string.skuMusicSubcription)) ) {
                SheetDownloader.autoRetry = isValid;
                AppUtils.setBooleanPreference(activity, "validMusicLicense", isValid);
                Log.d(TAG, "Saved Music license.");

                if (sku.equalsIgnoreCase(getString(R.string.skuMusicSubcription))) AppUtils.setBooleanPreference(activity, "MusicSubscription", true);
            }

            if (currentUserId != null){
                Log.d(TAG, "saving currentUserId: " + currentUserId);
                // The key is a plain concatenation: user id "u7" with SKU "pack" gives "u7pack",
                // and it is always set true, even when isValid is false.
                String userSKUID = currentUserId + sku;
                AppUtils.setBooleanPreference(activity, userSKUID, true);
            } else Log.d(TAG, "currentUserId is null");

            if (settingKey != null) {
                AppUtils.setBooleanPreference(activity, settingKey, settingValue);
                Log.d(TAG, "saving settingkey: " + settingKey + " settingValue: " + settingValue);
            }
        }
    } //LicenseListener

    /**
     * Assigned in onCreate; both success paths put the success text in it when it is present.
     */
    TextView bookNameText = null;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause, pausing activity");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only the forceRedownload path refreshes here: b.a.a.a.b_2.c and then
        // b.a.a.a.b_2.b(false), each in its own try so a failure in the first does not stop the
        // second.
        if (SheetDownloader.forceRedownload) {

            Log.d(TAG, "onResume: call getUserData");

            try {
                b.a.a.a.b_2.c();
            } catch (Exception e) {
                Log.d(TAG, "Error getUserData " + e.toString());
            }

            try
            {
                Log.v(TAG, "WppAmazonInApp Validating SKUs with Amazon");
                Log.d(TAG, "onResume: getPurchaseUpdates");
                b.a.a.a.b_2.b(false);
            }
            catch (Exception ex) {
                Log.d(TAG, "getPurchaseUpdates error: " + ex.toString());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the layout has no txtBookName, findViewById returns null and the null checks on
        // bookNameText skip every text update.
        setContentView(R.layout.dymmy_layout);

        bookNameText = (TextView)findViewById(R.id.txtBookName);
        activity = this;

        Intent intent = getIntent();

        // A missing extra leaves catalog null, which setupBilling reports before it stops.
        CatalogEntry cat = (CatalogEntry)intent.getSerializableExtra("Catalog");
        if (cat != null)
        {
            catalog = cat;
        }

        settingKey = intent.getStringExtra("settingKey");
        if (settingKey != null) {
            settingValue = intent.getBooleanExtra("settingValue", false);
        }

            // The static flag picks the purchase path for this creation; onStart, onResume and
            // makePurchase read it again, so changing it while the activity is alive would mix the
            // two paths.
            if (!SheetDownloader.forceRedownload)
            {
                setupBilling();
            }
            else
            {
                try {
                    setupAmazonIAP2();
                } catch (Exception e) {
                    Log.d(TAG, "setupAmazonIAP() " + e.toString());
                }
            }
    }

    //Purchase listener to handle purchases
    PurchaseHelper.PurchaseListener purchaseListener = new PurchaseHelper.PurchaseListener() {
        @Override
        public void onPurchaseFailed2( String errorMsg, int status) {

            // Failures are only logged; no message is shown and the activity stays open.
            Log.d(TAG, "purchaseFailed " + status);
        }

        @Override
        public void onPurchaseSucceeded(CatalogEntry catalogEntry) {


            if (catalogEntry == null) {Log.d(TAG, "purchaseSucceeded CatalogEntry cannot be Null"); return;}

            Log.d(TAG, "purchaseSucceeded CatalogEntry " + catalogEntry);

            String packType = catalogEntry.sku;

            Log.d(TAG, "purchaseSucceeded handling for " + packType);

            purchased = true;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = prefs.edit();

            // The SKU flag and the Intent setting are written only when settingKey was given;
            // without it only purchased changes, and commit stores nothing new.
            if (settingKey != null) {
                editor.putBoolean(settingKey, settingValue);
                editor.putBoolean(catalogEntry.sku, true);
            }
            // commit writes synchronously on the calling thread before the text update.
            editor.commit();

            if (bookNameText != null) {
                String purchaseSuccessMsg = activity.getString(R.string.purchaseSuccessMsg);
                bookNameText.setText(purchaseSuccessMsg);
            }
        }
    };



    /**
     * On the forceRedownload path, sends catalog.sku to b.a.a.a.b_2.e and only logs the returned
     * id, with the outcome arriving in LicenseListener.onPurchaseResult. Otherwise it asks
     * PurchaseHelper to buy by SKU, and does nothing if setupBilling never created one.
     */
    protected void makePurchase() {
        if (SheetDownloader.forceRedownload)
        {
            i requestId = b.a.a.a.b_2.e(catalog.sku);
            Log.d(TAG, "Purchase initiated with sku: " + catalog.sku + " requestId: " + requestId);
        }
        else
        {
            if (billingManager != null) {
                billingManager. makePurchaseBySku(catalog.sku);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so the SKU set is sent again each time the activity returns to the
        // foreground; a reply starts a purchase only while pendingPurchase is still true.
        if (SheetDownloader.forceRedownload)
        {
            Set<String> skus = new HashSet<String>();
            skus.add(catalog.sku);
            b.a.a.a.b_2.a(skus);
        }
    }

    /**
     * Needs catalog; without it, shows a message and returns with billingManager still null.
     * Otherwise the purchase starts only from onSetupFinished.
     */
    protected void setupBilling()
    {
        if (catalog == null) {
            Log.d("setupAppBilling_lib", "Catalog not setup existing");
            AppUtils.showMessage("No catalog specified,I can proceed with In-App Purchase.", this);
            return;
        }

        billingManager = new PurchaseHelper(this);
        billingManager.setSetupListener(new PurchaseHelper.SetupListener() {
            @Override
            public void onSetupFinished()
            {
                ArrayList<String> skuUnmanageditems = new ArrayList<String>();
                skuUnmanageditems.add(catalog.sku);

                makePurchase();
            }
        });


        billingManager.setPurchaseListener(purchaseListener);
            // Both listeners are attached before startBillingClient so no setup or purchase
            // callback arrives before they are in place.
            billingManager.startBillingClient();
    }

    @Override
    protected void onDestroy() {
        if (amazonCatalog != null)
        {
            try {
                amazonCatalog = null;
            }catch (Exception ex) {}
        }
        // Only the PurchaseHelper path has a client to release here; it happens before
        // super.onDestroy.
        if (billingManager != null) billingManager.destroy();

        super.onDestroy();
    }
}
