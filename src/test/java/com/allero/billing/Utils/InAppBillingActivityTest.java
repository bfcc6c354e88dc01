/*
 * Opens InAppBillingActivity with the intent from buyTunes and checks the two purchase paths. With
 * SheetDownloader.forceRedownload left false, the test expects the billingclient path, which
 * caches the price and launches a purchase. The tests that set forceRedownload true configure b_2
 * instead and expect the licence named by settingKey to be granted, restored, or not granted.
 * Results are read from default SharedPreferences, the txtBookName text, the latest AlertDialog
 * and b_2.fulfillments().
 */
package com.allero.billing.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import b.a.a.a.b_2;
import b.a.a.a.d.e;
import b.a.a.a.d.h;

import com.allero.brinetix.sheetstunes.R;
import com.allero.brinetix.sheetstunes.ads.SheetDownloader;
import com.android.billingclient.api.SkuDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingActivityTest {

    private static final String TUNES = "com.allero.brinetix.sheetstunes.tunes";

    /**
     * Running the reset both before and after each test guards against static values left by other
     * test classes as well as by this one.
     */
    @Before
    @After
    public void resetStores() {
        com.android.billingclient.api.c_2.reset();
        b_2.reset();
        SheetDownloader.forceRedownload = false;
        SheetDownloader.showProgress = false;
        SheetDownloader.autoRetry = false;
        SheetDownloader.enabled = false;
    }

    /** The intent SongViewerActivity builds to buy the tunes. */
    private InAppBillingActivity buyTunes() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InAppBillingActivity.class);
        intent.putExtra("Catalog", new CatalogEntry(TUNES, R.string.payforMusicExplain, CatalogEntry.PurchaseType.MANAGED));
        intent.putExtra("settingKey", "validMusicLicense");
        // settingKey and settingValue name the preference that a successful purchase writes, which
        // the tests check as validMusicLicense.
        intent.putExtra("settingValue", true);
        InAppBillingActivity activity = Robolectric.buildActivity(InAppBillingActivity.class, intent).setup().get();
        // Idling lets the setup callbacks posted to the main looper finish, so callers can assert
        // as soon as this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static SharedPreferences prefs(InAppBillingActivity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @Test
    public void playFlowLaunchesThePurchaseOnceSetupFinishes() {
        com.android.billingclient.api.c_2.addProduct(new SkuDetails(TUNES, "inapp", "$1.99", ""));
        InAppBillingActivity activity = buyTunes();
        assertEquals("$1.99", prefs(activity).getString(TUNES, null));
        // The only evidence that the flow was launched after setup is this exact message under the
        // activity's log tag.
        assertTrue("the purchase flow was not launched",
                ShadowLog.getLogsForTag("InAppBillingActivity").stream().anyMatch(log -> log.msg.equals("purchaseFailed 4")));
    }

    @Test
    public void amazonFlowBuysTheEntryAndGrantsItsLicence() {
        // The b_2 tests set forceRedownload; the billingclient test above leaves it false.
        SheetDownloader.forceRedownload = true;
        b_2.setStore("user-1", "US",
                Map.of(TUNES, new b.a.a.a.d.c_2(TUNES, e.ENTITLED, "$1.99", "Tunes", "All tunes")), null);
        InAppBillingActivity activity = buyTunes();

        assertTrue(prefs(activity).getBoolean("validMusicLicense", false));
        // A second flag is stored under the user id joined directly to the SKU with no separator,
        // here "user-1" followed by the TUNES value.
        assertTrue(prefs(activity).getBoolean("user-1" + TUNES, false));
        assertTrue(SheetDownloader.autoRetry);
        String success = activity.getString(R.string.purchaseSuccessMsg);
        assertEquals(success, ((TextView) activity.findViewById(R.id.txtBookName)).getText().toString());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.purchaseSuccessTitle), shadowOf(alert).getTitle());
        assertEquals(success, shadowOf(alert).getMessage());
        // Copying the values into a list makes the check exact in both size and content: one
        // fulfillment, and it is FULFILLED.
        assertEquals(List.of(b.a.a.a.d.b_2.FULFILLED), new ArrayList<>(b_2.fulfillments().values()));
    }

    @Test
    public void amazonFlowRestoresAnEntryAlreadyOwned() {
        SheetDownloader.forceRedownload = true;
        b_2.setStore("user-1", "US",
                Map.of(TUNES, new b.a.a.a.d.c_2(TUNES, e.ENTITLED, "$1.99", "Tunes", "All tunes")),
                List.of(new h("r-owned", TUNES, e.ENTITLED, new Date(), false)));
        InAppBillingActivity activity = buyTunes();

        assertTrue(prefs(activity).getBoolean("validMusicLicense", false));
        assertEquals(activity.getString(R.string.purchaseRestored),
                ((TextView) activity.findViewById(R.id.txtBookName)).getText().toString());
        assertEquals(b.a.a.a.d.b_2.FULFILLED, b_2.fulfillments().get("r-owned"));
    }

    @Test
    public void amazonFlowWithoutAStoreGrantsNothing() {
        SheetDownloader.forceRedownload = true;
        // There is no setStore call, so b_2 holds only what reset left.
        assertNothingGranted(buyTunes());
    }

    private static void assertNothingGranted(InAppBillingActivity activity) {
        // contains is used rather than getBoolean because the key must not be written at all, not
        // merely be false.
        assertFalse(prefs(activity).contains("validMusicLicense"));
        assertFalse(SheetDownloader.autoRetry);
        // An empty label, no alert and no fulfillment together show that neither the success
        // branch nor the restore branch ran.
        assertEquals("", ((TextView) activity.findViewById(R.id.txtBookName)).getText().toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(b_2.fulfillments().isEmpty());
    }

    @Test
    public void withoutACatalogShowsTheMessage() {
        // Started without an intent carrying a Catalog extra, the activity reports the missing
        // catalog in an alert.
        Robolectric.buildActivity(InAppBillingActivity.class).setup();
        assertEquals("No catalog specified,I can proceed with In-App Purchase.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
