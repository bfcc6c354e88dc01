/*
 * Implements the four callback methods of b.a.a.a.a_2 and turns each response into calls on the
 * given manager and, when one is set, on a PurchaseCallback. Each method switches on the response
 * status: successful purchase-update and purchase responses update the user and pass receipts to
 * handleReceipt2, user-data responses set or clear the user, and product-data responses save
 * prices to default shared preferences and report an item list. Failure statuses lead to
 * retryRequest, a cleared user, onPurchaseFailed or disableSkus depending on the method.
 * setContext has to be called before product data arrives, since the preferences are opened from
 * that context.
 */
package billing.amazon;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import b.a.a.a.d.d;
import b.a.a.a.d.f;
import b.a.a.a.d.g;
import b.a.a.a.d.h;
import b.a.a.a.d.k;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Receives notifications from the Amazon Appstore after the app makes calls
 * for in-app purchase data.
 */

public class PurchaseListener  implements b.a.a.a.a_2 {
    private final AmazonPurchaseManager manager;
    /**
     * Optional; every use checks for null, so the manager still receives each response when no
     * callback is set.
     */
    private PurchaseCallback callback = null;
    /**
     * Used only by d() to open default shared preferences, so it must be set through setContext
     * before a successful product data response.
     */
    private Context appContext = null;

    /**
     * Result codes passed to these methods are 0 for success, 1 for an already purchased item and
     * -1 for failure.
     */
    public interface PurchaseCallback {
        // Call back will be issues with these methods.

        public void onSkuRevoked(String sku);

        public void onUserIdResult(int resultCode, String userId);

        public void onPurchaseFulfilled(String productId, boolean success);

        public void onProductDataResult(int resultCode, ArrayList<String> products);

        public void onPurchaseResult(int resultCode, String productId);
    }

    public PurchaseListener(AmazonPurchaseManager manager) {
        super();
        this.manager = manager;
    }

    /**
     * Handles a purchase updates response.
     */
    @Override
    public void a(g response) {
        Log.d("IAPEntitlementsApp", "onPurchaseUpdatesResponse: requestId ("
                + response.b() + ") purchaseUpdatesResponseStatus ("
                + response.c() + ") userId (" + response.d().b()
                + ")");

        // Statuses not listed here fall through with no action.
        switch (response.c()) {
            case SUCCESSFUL:
                this.manager.setUserInfo(response.d().b(),
                        response.d().a());
                // Every receipt, revoked or not, reaches handleReceipt2, and the manager checks
                // r.e() again itself, so the revoked notice to the callback comes in addition to
                // that path.
                for (h r : response.a()) {
                    // if the purchase was revoked, you should
                    // stop displaying the item as purchased or prevent
                    // them from accessing content.
                    if (r.e()) {
                        // if the sku was cancelled, let the callback know
                        if (callback != null) {
                            callback.onSkuRevoked(r.d());
                        }
                        Log.d("IAPEntitlementsApp",
                                "onPurchaseUpdatesResponse() Found Revoked sku "
                                        + r.d());
                    }
                    this.manager.handleReceipt2(response.b()
                            .toString(), r, response.d());

                }
                // the user has more receipts, so request the next ones
                if (response.e()) {
                    b.a.a.a.b_2.b(false);
                }
                // Called once after the whole batch rather than once per receipt.
                this.manager.notifyChanged();
                break;
            case FAILED:
            case NOT_SUPPORTED:
                Log.d("IAPEntitlementsApp",
                        "onProductDataResponse: failed, should retry request");
                // On failure the stored user is left unchanged and no receipts are processed.
                this.manager.retryRequest();
                break;
        }
    }

    /**
     * Handles a user data response.
     */
    @Override
    public void b(k response) {
        Log.d("IAPEntitlementsApp",
                "onGetUserDataResponse: requestId (" + response.a()
                        + ") userIdRequestStatus: " + response.b()
                        + ")");

        switch (response.b()) {
            case SUCCESSFUL:
                Log.d("IAPEntitlementsApp", "onUserDataResponse: get user id ("
                        + response.c().b() + ", marketplace ("
                        + response.c().a() + ") ");
                this.manager.setUserInfo(response.c().b(),
                        response.c().a());
                if (callback != null) {
                    callback.onUserIdResult(0, response.c().b());
                }
                break;
            case FAILED:
            case NOT_SUPPORTED:
                Log.d("IAPEntitlementsApp",
                        "onUserDataResponse failed, status code is "
                                + response.b());
                // Clearing the user calls notifyChanged only if one was stored before.
                this.manager.setUserInfo(null, null);
                if (callback != null) {
                    callback.onUserIdResult(-1, null);
                }
                break;

        }
    }

    /**
     * Handles a purchase response.
     */
    @Override
    public void c(f response) {
        String requestId = response.b().toString();
        String userId = response.d().b();
        f.a_2 status = response
                .c();
        Log.d("IAPEntitlementsApp",
                "onPurchaseResponse: requestId (" + requestId + ") userId ("
                        + userId + ") purchaseRequestStatus (" + status
                        + ")");

        switch (status) {
            case SUCCESSFUL:
                h receipt = response
                        .a();
                this.manager.setUserInfo(response.d().b(),
                        response.d().a());
                Log.d("IAPEntitlementsApp",
                        "onPurchaseResponse: receipt json:" + receipt.f());

                // Same path as in the purchase updates case, but for the single receipt of this
                // response.
                this.manager.handleReceipt2(response.b()
                        .toString(), receipt, response.d());
                this.manager.notifyChanged();
                // onPurchaseFulfilled always gets true here, whatever handleReceipt2 did, since it
                // returns nothing to check.
                if (callback != null) {
                    callback.onPurchaseResult(0, receipt.d());
                    callback.onPurchaseFulfilled(receipt.d(), true);
                }
                break;
            case ALREADY_PURCHASED:
                Log.i("IAPEntitlementsApp",
                        "onPurchaseResponse: already purchased, you should verify the entitlement purchase on your side and make sure the purchase was granted to customer");
                if (callback != null) {
                    try {

                        // receipt is declared in the SUCCESSFUL case; Java keeps it in scope
                        // across the switch but not assigned, so it is read again here, inside a
                        // try so that any exception is only logged.
                        receipt = response
                                .a();
                        callback.onPurchaseResult(1, receipt.d());

                    } catch (Exception e) {
                        Log.d("IAPEntitlementsApp", "Exception " + e);
                    }
                }

                break;
            case INVALID_SKU:
                Log.d("IAPEntitlementsApp",
                        "onPurchaseResponse: invalid SKU!  onProductDataResponse should have disabled buy button already.");
                // disableSkus takes a set, so the single value of response.a().d() is wrapped in
                // one.
                Set<String> skus = new HashSet<String>();
                skus.add(response
                        .a()
                        .d());
                this.manager.disableSkus(skus);
                break;
            case FAILED:
            case NOT_SUPPORTED:
                Log.d("IAPEntitlementsApp",
                        "onPurchaseResponse: failed so remove purchase request from local storage");
                this.manager.onPurchaseFailed(response
                        .a()
                        .d());
                break;
        }
    }

    /**
     * Handles a product data response. Available SKUs are in the item data
     * map, unavailable SKUs in the unavailable set.
     */
    @Override
    public void d(d response) {
        d.a_2 status = response.b();
        Log.d("IAPEntitlementsApp", "onProductDataResponse: RequestStatus ("
                + status + ")");
        switch (status) {
            case SUCCESSFUL:
                Log.d("IAPEntitlementsApp",
                        "onProductDataResponse: successful.  The item data map in this response includes the valid SKUs");
                Log.d("IAPEntitlementsApp", "onProductDataResponse: "
                        + response.c().size() + " unavailable skus");
                Map<String, b.a.a.a.d.c_2> items = response
                        .a();
                ArrayList<String> products = new ArrayList<String>();
                // commit() writes synchronously, so the saved values are in place before
                // onProductDataResult runs; keys are item.e() values, so a later response
                // overwrites the same keys.
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this.appContext).edit();
                for (String s : items.keySet()) {

                    b.a.a.a.d.c_2 item = items.get(s);
                    edit.putString(item.e(), item.c());
                    Log.v("IAPEntitlementsApp",
                            String.format(
                                    "Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
                                    item.f(), item.d(), item.e(),
                                    item.c(), item.b()));
                    // Fields are joined with "~", the same character as MediaCache.fieldSeparator;
                    // going by the log labels the order is SKU, price, item, description, e.g.
                    // "gold~0.99~Gold~Extra content".
                    products.add(item.e() + "~" + item.c() +
                            "~" + item.f() + "~" + item.b());

                }
                edit.commit();
                if (callback != null) {
                    callback.onProductDataResult(0, products);
                }
                break;
            case FAILED:
            case NOT_SUPPORTED:
                Log.d("IAPEntitlementsApp",
                        "onProductDataResponse: failed, should retry request");
                this.manager.retryRequest();

                // products is declared in the SUCCESSFUL case, so it must be assigned anew here;
                // on failure the list holds the response.c() entries and is sent with code -1.
                products = new ArrayList<String>();
                Set<String> unavailableSkus = response
                        .c();
                for (String s : unavailableSkus) {
                    Log.v("IAPEntitlementsApp", "Unavailable SKU:" + s);
                    products.add(s);
                }
                if (callback != null) {
                    callback.onProductDataResult(-1, products);
                }
                break;
        }

    }

    /**
     * Can be replaced at any time, and passing null stops all callback notices.
     */
    public void setCallback(PurchaseCallback callback) {
        this.callback = callback;
    }

    public void setContext(Context context) {
        this.appContext = context;
    }
}
