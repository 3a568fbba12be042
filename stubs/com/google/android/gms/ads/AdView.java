// Stand-in for the AdMob SDK's AdView: an empty FrameLayout in the ad's place. There is no ad
// network here, so loadAd fetches and draws nothing. Stand-in only.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * An unset size or ad unit id is ignored here; the SDK throws.
     */
    public void loadAd(AdRequest request) {
    }
}
