// Stand-in for the fallback banner network's (IronSource) SDK entry point (no ad server is reachable here):
// every load fails, posted on the main looper; nothing is ever shown or added to a container.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

public class IronSource {
    private static final String NO_SERVER = "No ad server is reachable";

    private IronSource() {}

    public static void init(Activity activity, String appKey) {}

    public static void loadBanner(ViewGroup container, final BannerListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onBannerAdLoadFailed(NO_SERVER));
        }
    }

    public static void loadInterstitial(final InterstitialListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onInterstitialAdLoadFailed(NO_SERVER));
        }
    }

    /**
     * Always false here, where IronSource gives true once an interstitial has loaded.
     */
    public static boolean isInterstitialReady() {
        return false;
    }

    public static void showInterstitial() {}

    public static void onPause(Activity activity) {}

    public static void onResume(Activity activity) {}

    /** Removes the views it added to the container: it adds none. */
    public static void destroyBanner(ViewGroup container) {}
}
