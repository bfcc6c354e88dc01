package com.allero.brinetix.sheetstunes.ads;

import android.app.Activity;
import android.widget.LinearLayout;

import com.amazon.device.ads.AdLayout;

public class AmazonAdsHelper {

    /** Adds an Amazon banner to the layout, starts loading it and returns it. */
    public static AdLayout createAmazonBanner(LinearLayout layout, Activity activity) {
        AdLayout adLayout = new AdLayout(activity);
        // Attached before loadAd, so the banner already has its place in the layout when an ad
        // arrives.
        layout.addView(adLayout);
        adLayout.loadAd();
        return adLayout;
    }
}
