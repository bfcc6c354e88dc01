// Stand-in for AdColony's SDK entry point (no ad server is reachable here):
// every request answers "not filled" through its listener, posted on the main looper.
package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class AdColony {
    private static String appId;
    private static String[] zoneIds = new String[0];

    private AdColony() {}

    public static boolean configure(Activity activity, String applicationId, String... zones) {
        appId = applicationId;
        zoneIds = zones;
        return true;
    }

    public static boolean requestAdView(final String zoneId, final AdColonyAdViewListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onRequestNotFilled(new AdColonyZone(zoneId)));
        return true;
    }

    public static boolean requestInterstitial(final String zoneId, final AdColonyInterstitialListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onRequestNotFilled(new AdColonyZone(zoneId)));
        return true;
    }
}
