package com.allero.brinetix.sheetstunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.allero.brinetix.sheetstunes.ads.SheetDownloader;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.c_2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    static final String NO_ADS = "com.allero.brinetix.sheetstunes.noads";
    static final String TUNES = "com.allero.brinetix.sheetstunes.tunes";

    /**
     * These are the application's default preferences, which are the same store the activity's
     * default preferences use, so values written here are seen by the activity and the reverse.
     */
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        // c_2 is used through static calls, so it is cleared in both setUp and tearDown.
        c_2.reset();
        preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        c_2.reset();
        SheetDownloader.showProgress = false;
        SheetDownloader.enabled = false;
    }

    /** Starts the About screen and waits for both of its pages. */
    private static AboutActivity open() throws InterruptedException {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ShadowWebView about = shadowOf(activity.aboutView);
        ShadowWebView credit = shadowOf(activity.creditView);
        // The pages are not necessarily loaded by the time setup() returns, so this polls until
        // both WebViews report a URL.
        TestSupport.waitUntil(() -> about.getLastLoadedUrl() != null && credit.getLastLoadedUrl() != null);
        return activity;
    }

    @Test
    public void showsTheAboutAndCreditPagesFromTheAssets() throws Exception {
        AboutActivity activity = open();
        assertEquals("file:///android_asset/about.html", shadowOf(activity.aboutView).getLastLoadedUrl());
        assertEquals("file:///android_asset/credit.html", shadowOf(activity.creditView).getLastLoadedUrl());
    }

    @Test
    public void buyingNoAdsOrTunesLaunchesTheBillingFlow() throws Exception {
        c_2.addProduct(new SkuDetails(NO_ADS, "inapp", "$2.99", ""));
        c_2.addProduct(new SkuDetails(TUNES, "inapp", "$1.99", ""));
        AboutActivity activity = open();
        // Opening the screen caches each c_2 product price in preferences under its SKU.
        assertEquals("$2.99", preferences.getString(NO_ADS, null));

        activity.findViewById(R.id.imgPayAds).performClick();
        activity.findViewById(R.id.imgPayTunes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // These are substring matches: each click is expected to log its SKU with a result, the
        // activity then logs purchaseFailed, and with nothing bought showProgress stays false.
        assertTrue(logged("PurchaseHelper", "makePurchaseBySku " + NO_ADS + " result: 4"));
        assertTrue(logged("PurchaseHelper", "makePurchaseBySku " + TUNES + " result: 4"));
        assertTrue(logged("AboutActivity", "purchaseFailed 4"));
        assertFalse(SheetDownloader.showProgress);
    }

    @Test
    public void ownedTunesAreNotSoldAgain() throws Exception {
        // commit rather than apply, so the licence is stored before open() starts the activity.
        preferences.edit().putBoolean("validMusicLicense", true).commit();
        c_2.addProduct(new SkuDetails(TUNES, "inapp", "$1.99", ""));
        AboutActivity activity = open();
        View payTunes = activity.findViewById(R.id.imgPayTunes);
        payTunes.performClick();
        assertEquals(activity.getString(R.string.validLicenseMsg), ShadowToast.getTextOfLatestToast());
        assertFalse(payTunes.isEnabled());
        // Matching the prefix without any result shows that no purchase call was made for TUNES at
        // all.
        assertFalse(logged("PurchaseHelper", "makePurchaseBySku " + TUNES));
    }

    @Test
    public void rateAndOtherAppsOpenTheStore() throws Exception {
        AboutActivity activity = open();
        activity.findViewById(R.id.imgButRateme).performClick();
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse("market://details?id=com.allero.brinetix.sheetstunes"), rate.getData());

        activity.findViewById(R.id.imgAboutOtherApps).performClick();
        Intent others = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, others.getAction());
        assertTrue(others.getData().toString().startsWith("market://search?q="));
    }

    @Test
    public void asksForABannerUnlessLicensed() throws Exception {
        AboutActivity free = open();
        // Without a licence the helper's bannerContainer is the aboutLayoutAds view itself; with
        // showProgress true it is never set and stays null.
        assertSame(free.findViewById(R.id.aboutLayoutAds), fallbackBannerContainer(free));

        SheetDownloader.showProgress = true;
        AboutActivity licensed = open();
        assertNull(fallbackBannerContainer(licensed));
        // Worked sequence: the first open leaves the countdown at 3, and the licensed open still
        // leaves 3, so a licensed visit does not move it.
        assertEquals(3, preferences.getInt("SettingsCountB4ShowAd", -1));
    }

    @Test
    public void interstitialCountdownStartsAtFourAndRestartsBelowOne() throws Exception {
        open();
        // From no stored value, one open leaves 3; from a stored 1, one open leaves 4, because the
        // count restarts instead of dropping below one.
        assertEquals(3, preferences.getInt("SettingsCountB4ShowAd", -1));
        preferences.edit().putInt("SettingsCountB4ShowAd", 1).commit();
        open();
        assertEquals(4, preferences.getInt("SettingsCountB4ShowAd", -1));
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    private static Object fallbackBannerContainer(AboutActivity activity) {
        // Both fields are private and are read by name, so renaming either one breaks this test at
        // run time rather than at compile time.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "ironSourceHelper"), "bannerContainer");
    }
}
