// Stand-in for Amazon in-app purchasing's PurchasingService (obfuscated name b_2; this device has no such store):
// every request answers NOT_SUPPORTED unless a test calls setStore(...).
package b.a.a.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import b.a.a.a.d.c_2;
import b.a.a.a.d.d;
import b.a.a.a.d.e;
import b.a.a.a.d.f;
import b.a.a.a.d.g;
import b.a.a.a.d.h;
import b.a.a.a.d.i;
import b.a.a.a.d.j;
import b.a.a.a.d.k;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class b_2 {
    private static a_2 listener;
    private static boolean hasStore;
    private static String userId;
    private static String marketplace;
    private static Map<String, c_2> products = new HashMap<>();
    private static List<h> owned = new ArrayList<>();
    private static final Map<String, b.a.a.a.d.b_2> fulfillments = new HashMap<>();
    private static int receiptCounter;

    private b_2() {}

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static j userData() {
        return hasStore ? new j(userId, marketplace) : new j(null, null);
    }

    /**
     * Only stores the listener, and the context is ignored in this stub; the library uses the
     * context to reach the store.
     */
    public static void f(Context context, a_2 purchasingListener) {
        listener = purchasingListener;
    }

    public static i c() {
        i id = new i();
        final a_2 l = listener;
        if (l != null) {
            final k response = new k(id, hasStore ? k.a_2.SUCCESSFUL : k.a_2.NOT_SUPPORTED, userData());
            post(() -> l.b(response));
        }
        return id;
    }

    /**
     * The reset flag is ignored and hasMore is always false here, so one call returns every owned
     * receipt; the library pages its updates and uses reset to start again from the first.
     */
    public static i b(boolean reset) {
        i id = new i();
        final a_2 l = listener;
        if (l != null) {
            final g response = hasStore
                    ? new g(id, userData(), g.a_2.SUCCESSFUL, new ArrayList<>(owned), false)
                    : new g(id, userData(), g.a_2.NOT_SUPPORTED, new ArrayList<>(), false);
            post(() -> l.a(response));
        }
        return id;
    }

    public static i a(Set<String> skus) {
        i id = new i();
        final a_2 l = listener;
        if (l != null) {
            Map<String, c_2> found = new HashMap<>();
            Set<String> unavailable = new HashSet<>();
            for (String sku : skus) {
                c_2 product = hasStore ? products.get(sku) : null;
                if (product != null) {
                    found.put(sku, product);
                } else {
                    unavailable.add(sku);
                }
            }
            final d response = new d(id, hasStore ? d.a_2.SUCCESSFUL : d.a_2.NOT_SUPPORTED, found, unavailable);
            post(() -> l.d(response));
        }
        return id;
    }

    public static i e(String sku) {
        i id = new i();
        final a_2 l = listener;
        if (l != null) {
            final f response;
            if (!hasStore) {
                response = new f(id, userData(), f.a_2.NOT_SUPPORTED, null);
            } else if (!products.containsKey(sku)) {
                response = new f(id, userData(), f.a_2.INVALID_SKU, null);
            } else {
                h existing = null;
                for (h receipt : owned) {
                    if (sku.equals(receipt.d()) && !receipt.e()) {
                        existing = receipt;
                    }
                }
                if (existing != null) {
                    response = new f(id, userData(), f.a_2.ALREADY_PURCHASED, existing);
                } else {
                    e type = products.get(sku).d();
                    receiptCounter++;
                    h receipt = new h("receipt-" + receiptCounter, sku, type == null ? e.ENTITLED : type,
                            new Date(), false);
                    owned.add(receipt);
                    response = new f(id, userData(), f.a_2.SUCCESSFUL, receipt);
                }
            }
            post(() -> l.c(response));
        }
        return id;
    }

    /**
     * Only records the result for tests to read; nothing is reported to a store, as the library
     * does.
     */
    public static void d(String receiptId, b.a.a.a.d.b_2 result) {
        fulfillments.put(receiptId, result);
    }

    // Test hooks: only tests call these.

    public static void setStore(String storeUserId, String storeMarketplace, Map<String, c_2> storeProducts,
            List<h> ownedReceipts) {
        hasStore = true;
        userId = storeUserId;
        marketplace = storeMarketplace;
        products = storeProducts == null ? new HashMap<>() : new HashMap<>(storeProducts);
        owned = ownedReceipts == null ? new ArrayList<>() : new ArrayList<>(ownedReceipts);
    }

    public static Map<String, b.a.a.a.d.b_2> fulfillments() {
        return fulfillments;
    }

    public static void reset() {
        listener = null;
        hasStore = false;
        userId = null;
        marketplace = null;
        products = new HashMap<>();
        owned = new ArrayList<>();
        fulfillments.clear();
    }
}
