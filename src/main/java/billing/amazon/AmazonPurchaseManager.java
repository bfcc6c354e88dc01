/*
 * Processes purchase receipts passed in by PurchaseListener: handleReceipt2 routes entitled and
 * subscription receipts to handleEntitlement, which either revokes or grants. Granting matches the
 * receipt's sku against the catalog list given to the constructor and passes the result to
 * b.a.a.a.b_2.d as FULFILLED, or as UNAVAILABLE when no entry matches. setUserInfo holds the
 * current user and calls notifyChanged only when that user changes.
 */
package billing.amazon;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import b.a.a.a.d.h;
import b.a.a.a.d.j;

import app.download.AppUtils;
import com.allero.billing.Utils.CatalogEntry;

import java.util.ArrayList;
import java.util.Set;

public class AmazonPurchaseManager {

    private UserInfo userInfo;
    private ArrayList<CatalogEntry> products = null;
    private Context context = null;

    /**
     * A null list becomes an empty one, so products is never null and an unknown sku leads to
     * UNAVAILABLE rather than an exception.
     */
    public AmazonPurchaseManager(ArrayList<CatalogEntry> existingProducts) {
        if (existingProducts==null)
            existingProducts = new ArrayList<CatalogEntry>();
        this.products = existingProducts;
    }

    /**
     * Linear, case-insensitive search; the first catalog entry whose sku equals receipt.d() wins
     * and the loop stops there.
     */
    private void grantEntitlement(h receipt, j user) {
        String receiptSku = receipt.d();

        Log.d("AmazonIapManager", "grantEntitlementPurchase() receipt sku: " + receiptSku );
        boolean foundProduct = false;

        if (this.products != null) {
            for (CatalogEntry product : this.products)
                if (product.sku.equalsIgnoreCase(receiptSku)) {
                    foundProduct = true;

                    // save date of subscription
                    if (product.skuType == CatalogEntry.PurchaseType.SUBSCRIPTION) {
                        // Subscriptions store receipt.b().getTime() under the key sku plus
                        // "PurchaseDate", e.g. "gold" gives "goldPurchaseDate"; this is skipped
                        // while context is null.
                        if (this.context != null) {
                            AppUtils.setLongPreference((Activity) this.context, receiptSku + "PurchaseDate", receipt.b().getTime());
                        }
                    }

                    this.saveEntitlement(receipt, user.b());

                    // A failure of the FULFILLED call is only logged here and never reaches
                    // handleEntitlement.
                    try {
                        b.a.a.a.b_2.d(receipt.c(), b.a.a.a.d.b_2.FULFILLED);
                        Log.d("AmazonIapManager", "PurchasingService.notifyFulfillment completed.");
                    } catch (Exception e) {
                        Log.d("AmazonIapManager", "Failed to grant entitlement purchase, with error " + e.getMessage());
                    }
                    break;
                }
        }

        // Unlike the FULFILLED call, the UNAVAILABLE call is not wrapped in its own try, so an
        // exception from it propagates to the catch in handleEntitlement.
        if (!foundProduct){
            //Based on our market, the requested product info is not availble.
            //in the market this item is not available so notify Amazon.
            b.a.a.a.b_2.d(receipt.c(), b.a.a.a.d.b_2.UNAVAILABLE);
        }

    }

    /**
     * Branches on r.e(): true goes to revokeEntitlement, false to grantEntitlement after the
     * isEntitled check; every Throwable is caught and logged, so callers never see an error.
     */
    private void handleEntitlement(h r, j u) {
        try {
            Log.d("AmazonIapManager", "handleEntitlementPurchase() called.");
            if (r.e()) {
                revokeEntitlement(r, u.b());
                Log.d("AmazonIapManager", "handleEntitlementPurchase() revoked...");
            } else {
                Log.d("AmazonIapManager", "handleEntitlementPurchase() Success");
                if (!isEntitled(r.c(), u)) {
                    return;
                }
                grantEntitlement(r, u);
            }
        } catch (Throwable t) {
            Log.d("AmazonIapManager", "Purchase cannot be completed, please retry");
        }
    }

    private void revokeEntitlement(h receipt, String userId) {
        Log.d("AmazonIapManager",
                "revokeEntitlement I believe it is already handled by my listener. "
                        + receipt.d());
    }

    private void saveEntitlement(h receipt, String userId) {
        Log.d("AmazonIapManager",
                "saveEntitlementPurchase() Not implemented yet.");
        Log.d("AmazonIapManager", "saveEntitlementPurchase() userId: "
                + userId);
        Log.d("AmazonIapManager",
                "saveEntitlementPurchase() Receipt: " + receipt.d()
                        + " productType: " + receipt.a());
    }

    // Here a real application should determine whether the user
    // is entitled to the requested
    // item. This is an important step because users can attempt to
    // purchase items that they are not entitled to.

    private boolean isEntitled(String sku, j userData) {
        return true;
    }

    public void retryRequest() {
        notifyChanged();
    }

    public void disableSkus(Set<String> skus) {
        Log.d("AmazonIapManager", "disablePurchaseForSkus()");
    }

    /**
     * Routes by receipt.a(): ENTITLED and SUBSCRIPTION share handleEntitlement, CONSUMABLE is only
     * logged, and any other value passes through the switch untouched.
     */
    public void handleReceipt2(String requestId, h receipt, j userData) {
        Log.d("AmazonIapManager", "handleReceipt(...)");

        switch (receipt.a()) {
            case CONSUMABLE:
                Log.d("AmazonIapManager",
                        "handleReceipt() productType: CONSUMABLE Not YET Implemented.");
                break;
            case ENTITLED:
                Log.d("AmazonIapManager", "handleReceipt() productType:ENTITLED");
                handleEntitlement(receipt, userData);
                break;
            case SUBSCRIPTION:
                Log.d("AmazonIapManager", "handleReceipt() productType: SUBSCRIPTION");
                handleEntitlement(receipt, userData);
                break;
        }
    }

    public void onPurchaseFailed(String skuCurrentlyInPurchaseFlow) {
        Log.d("AmazonIapManager", "Purchase Failed for Sku: " + skuCurrentlyInPurchaseFlow);
    }

    public void notifyChanged() {
    }

    /**
     * State changes only when the user id changes: null clears a stored user, a new id replaces
     * it, and a repeated id returns early even if marketplace differs; e.g. calling twice with
     * "u1" triggers notifyChanged once.
     */
    public void setUserInfo(String userId, String marketplace) {
        if (userId == null) {
            if (userInfo == null) {
                return;
            }
            userInfo = null;
        } else {
            if (userInfo != null && userId.equals(userInfo.getUserId())) {
                return;
            }
            userInfo = new UserInfo(userId, marketplace);
        }
        notifyChanged();
    }
}
