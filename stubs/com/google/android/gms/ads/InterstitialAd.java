// Stand-in for the AdMob SDK's InterstitialAd: loads locally (no network).
// A request with an ad unit id succeeds; without one it fails with
// ERROR_CODE_INVALID_REQUEST. show() only uses the ad up. All listener
// callbacks are posted to the main looper. Stand-in only.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        // no state is needed from the context
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public void loadAd(AdRequest request) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = adListener;
                // A missing or empty ad unit id fails through the listener here, whereas the SDK's
                // loadAd throws IllegalStateException for an unset one.
                if (adUnitId == null || adUnitId.isEmpty()) {
                    loaded = false;
                    if (listener != null) {
                        listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    }
                } else {
                    loaded = true;
                    if (listener != null) {
                        listener.onAdLoaded();
                    }
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** An interstitial shows once; there is nothing to draw here. */
    public void show() {
        loaded = false;
    }
}
