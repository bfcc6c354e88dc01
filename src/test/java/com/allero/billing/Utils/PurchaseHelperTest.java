/*
 * Restores purchases through PurchaseHelper.startBillingClient and checks the islicensed
 * preference and SheetDownloader.showProgress afterwards. An owned purchase of the NO_ADS SKU sets
 * both and records its order id, while having no owned purchase clears a licence stored earlier.
 * restorePurchases seeds the preference, starts the client and idles the main looper, so its
 * callbacks have run before the assertions.
 */
package com.allero.billing.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.allero.brinetix.sheetstunes.ads.SheetDownloader;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.c_2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseHelperTest {

    private static final String NO_ADS = "com.allero.brinetix.sheetstunes.noads";

    /**
     * c_2 and the SheetDownloader flags are static, so they are reset on both sides of every test.
     */
    @Before
    @After
    public void resetStore() {
        c_2.reset();
        SheetDownloader.showProgress = false;
        SheetDownloader.autoRetry = false;
        SheetDownloader.enabled = false;
    }

    private SharedPreferences restorePurchases(boolean licensedBefore) {
        // Started without a Catalog extra, this activity serves only as the Activity that
        // PurchaseHelper is given.
        InAppBillingActivity activity = Robolectric.buildActivity(InAppBillingActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // commit writes synchronously, so the seeded value is in place before the helper reads or
        // overwrites it.
        prefs.edit().putBoolean("islicensed", licensedBefore).commit();
        new PurchaseHelper(activity).startBillingClient();
        shadowOf(Looper.getMainLooper()).idle();
        return prefs;
    }

    @Test
    public void anOwnedNoAdsPurchaseLicensesTheApp() {
        c_2.addOwnedPurchase("inapp", new Purchase("order-1", "token-1", List.of(NO_ADS), 1, true));
        SharedPreferences prefs = restorePurchases(false);
        assertTrue(prefs.getBoolean("islicensed", false));
        // The order id is stored under the SKU followed by ":orderId".
        assertEquals("order-1", prefs.getString(NO_ADS + ":orderId", null));
        assertTrue(SheetDownloader.showProgress);
    }

    @Test
    public void withoutPurchasesAnEarlierLicenceIsCleared() {
        SharedPreferences prefs = restorePurchases(true);
        assertFalse(prefs.getBoolean("islicensed", true));
        assertFalse(SheetDownloader.showProgress);
    }
}
