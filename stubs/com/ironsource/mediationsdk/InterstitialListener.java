// Stand-in for the fallback banner network's (IronSource) interstitial listener.
package com.ironsource.mediationsdk;

public interface InterstitialListener {
    void onInterstitialAdReady();
    void onInterstitialAdLoadFailed(String error);
}
