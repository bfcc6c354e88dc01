// Stand-in for AdColony's interstitial ad: never filled here, so there is nothing to show.
package com.adcolony.sdk;

public class AdColonyInterstitial {
    public boolean show() {
        return false;
    }
}
