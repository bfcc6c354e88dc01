package com.allero.brinetix.sheetstunes.ads;

import android.app.Activity;
import android.widget.LinearLayout;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdViewListener;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;

/**
 * Requests AdColony banners and interstitials for the app's zones; none while licensed.
 */
public class AdColonyHelper {
    static final String APP_ID = "YOUR_ADCOLONY_APP_ID";
    static final String BANNER_ZONE_ID = "YOUR_BANNER_ZONE_ID";
    static final String INTERSTITIAL_ZONE_ID = "YOUR_INTERSTITIAL_ZONE_ID";

    private LinearLayout bannerContainer = null;
    /**
     * Starts false, so requests go out until setLicensed(true) is called.
     */
    private boolean licensed = false;

    /** Configures the SDK with the app's zones off the main thread. */
    public static void configureZonesAsync(final Activity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both zones are passed here, the same IDs the banner and interstitial requests
                // below use.
                AdColony.configure(activity, APP_ID, BANNER_ZONE_ID, INTERSTITIAL_ZONE_ID);
            }
        }).start();
    }

    /** The SDK keeps the activity it was configured with. */
    public AdColonyHelper(Activity activity) {
    }

    /**
     * Only destroyBanner uses this container; requestBanner does not add the banner to it.
     */
    public void setBannerContainer(LinearLayout container) {
        bannerContainer = container;
    }

    public void setLicensed(boolean licensed) {
        this.licensed = licensed;
    }

    /** Returns true when a banner request went out; none goes out while licensed. */
    public boolean requestBanner(AdColonyAdViewListener listener) {
        // false tells the caller that no banner will arrive.
        if (licensed) {
            return false;
        }
        return AdColony.requestAdView(BANNER_ZONE_ID, listener);
    }

    /** Requests an interstitial and shows it once filled. */
    public void requestInterstitial() {
        if (licensed) {
            return;
        }
        // The licence is checked only when requesting, so an interstitial requested before
        // setLicensed(true) still shows once filled.
        AdColony.requestInterstitial(INTERSTITIAL_ZONE_ID, new AdColonyInterstitialListener() {
            @Override
            public void onRequestFilled(AdColonyInterstitial ad) {
                ad.show();
            }
        });
    }

    /** Removes the banner from its container. */
    public void destroyBanner() {
        // Without setBannerContainer this does nothing.
        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
        }
    }
}
