// Stands in for the AppLovin MAX SDK's MaxInterstitialAd: loadAd reports a loaded ad, showAd
// reports it displayed then hidden; callbacks are posted to the main looper.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd {

    private final MaxAd ad = new MaxAd();
    private MaxAdListener listener;
    private boolean ready;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        post(() -> {
            ready = true;
            if (listener != null) listener.onAdLoaded(ad);
        });
    }

    public boolean isReady() {
        return ready;
    }

    /** Shows the loaded ad once; a new load is needed before the next show. */
    public void showAd() {
        if (!ready) return;
        ready = false;
        post(() -> {
            if (listener != null) listener.onAdDisplayed(ad);
        });
        post(() -> {
            if (listener != null) listener.onAdHidden(ad);
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
