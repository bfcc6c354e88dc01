// Stand-in for Amazon mobile ads' AdLayout (no ad server is reachable here):
// a plain empty view whose every load fails, posted on the main looper.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout implements Ad {
    private AdListener listener;

    public AdLayout(Context context) {
        super(context);
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean loadAd() {
        // The listener is read when the answer arrives, as it is usually set after loadAd().
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onAdFailedToLoad(AdLayout.this, new AdError("No ad server is reachable"));
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
