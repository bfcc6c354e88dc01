/*
 * Wraps the IronSource SDK so the app can load and show its banner and interstitial ads. The
 * constructor initializes the SDK with the app key. The two load methods start requests, and
 * showInterstitial shows an interstitial only when the SDK reports one ready. The licensed flag is
 * shared by the load and show methods, while pauseAds and resumeAds forward the activity's
 * lifecycle whatever the flag. destroy releases only a banner whose container loadBanner stored.
 */
package com.allero.brinetix.sheetstunes;

import android.app.Activity;
import android.widget.LinearLayout;

import com.ironsource.mediationsdk.BannerListener;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.InterstitialListener;

/**
 * The fallback banner and interstitial network. Nothing is requested or shown while licensed.
 */
public class IronSourceAdsHelper {
    /**
     * Starts false, so ads load until setLicensed(true) is called. Setting it later stops further
     * loads and shows but leaves any banner already loaded in place.
     */
    private boolean licensed = false;
    /**
     * Stored by loadBanner so destroy knows which banner to tear down. It stays null while
     * licensed, because loadBanner returns before storing it.
     */
    private LinearLayout bannerContainer = null;

    public IronSourceAdsHelper(Activity activity, String appKey) {
        IronSource.init(activity, appKey);
    }

    public void setLicensed(boolean licensed) {
        this.licensed = licensed;
    }

    public void loadBanner(LinearLayout container, BannerListener listener) {
        if (licensed) return;
        bannerContainer = container;
        IronSource.loadBanner(container, listener);
    }

    public void loadInterstitial(InterstitialListener listener) {
        if (licensed) return;
        IronSource.loadInterstitial(listener);
    }

    /** Shows the interstitial when one has loaded. */
    public void showInterstitial() {
        if (!licensed && IronSource.isInterstitialReady()) {
            IronSource.showInterstitial();
        }
    }

    public void pauseAds(Activity activity) {
        IronSource.onPause(activity);
    }

    public void resumeAds(Activity activity) {
        IronSource.onResume(activity);
    }

    public void destroy() {
        if (bannerContainer != null) {
            IronSource.destroyBanner(bannerContainer);
        }
    }
}
