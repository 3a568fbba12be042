// Stand-in for the AdMob SDK's AdListener: the load callbacks. Stand-in only; the real SDK needs
// Google's servers and is AndroidX-only.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
