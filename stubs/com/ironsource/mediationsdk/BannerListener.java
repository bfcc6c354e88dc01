// Stand-in for the fallback banner network's (IronSource) banner listener.
package com.ironsource.mediationsdk;

import android.view.View;

public interface BannerListener {
    void onBannerAdLoaded(View banner);
    void onBannerAdLoadFailed(String error);
}
