/*
 * Gates every AdMob load on canShowAds, which needs a stored consent choice and no ad removal.
 * buildAdRequest adds the npa extra for users who chose non-personalised ads, so every ad type
 * honours that choice. Banner and native ads replace whatever the container holds with a new
 * AdView. The single interstitial lives in a static field: initInterstitialAd loads it, and
 * showInterstitialAd shows it later only once it has finished loading.
 */
package com.lorsaria.maxbatteryoptimizer.utils;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.lorsaria.maxbatteryoptimizer.datalayers.storage.AppPref;

/**
 * Loads AdMob ads, only once the user's ad consent is stored and never after ads were removed.
 */
public class AdUtils {
    private static final String BANNER_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000001";
    private static final String NATIVE_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000002";
    private static final String INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000003";

    /**
     * Shared by all screens. init replaces it, or clears it when ads may not show, so show then
     * finds nothing.
     */
    private static InterstitialAd interstitialAd;

    public static boolean canShowAds(Context context) {
        AppPref appPref = AppPref.getInstance(context);
        return appPref.getValue(AppPref.ADS_CONSENT_SET_KEY, false) && !appPref.getValue(AppPref.REMOVE_ADS_KEY, false);
    }

    /**
     * A request that asks for non-personalised ads when the user chose them.
     */
    public static AdRequest buildAdRequest(Context context) {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (AppPref.getInstance(context).getValue(AppPref.SHOW_NON_PERSONALIZE_ADS_KEY, false)) {
            Bundle extras = new Bundle();
            // An "npa" value of "1" is the AdMob network extra that requests non-personalised ads.
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }

    public static void loadBannerAd(ViewGroup container, Context context) {
        loadAdView(container, context, AdSize.BANNER, BANNER_AD_UNIT_ID);
    }

    public static void loadNativeAd(ViewGroup container, Context context) {
        loadAdView(container, context, AdSize.MEDIUM_RECTANGLE, NATIVE_AD_UNIT_ID);
    }

    private static void loadAdView(ViewGroup container, Context context, AdSize adSize, String adUnitId) {
        if (container == null || !canShowAds(context)) {
            return;
        }
        AdView adView = new AdView(context);
        adView.setAdSize(adSize);
        adView.setAdUnitId(adUnitId);
        // Removing the old views first keeps repeated loads, such as the one after the consent
        // flow, from stacking AdViews.
        container.removeAllViews();
        container.addView(adView);
        adView.loadAd(buildAdRequest(context));
    }

    public static void initInterstitialAd(Context context) {
        if (!canShowAds(context)) {
            interstitialAd = null;
            return;
        }
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(INTERSTITIAL_AD_UNIT_ID);
        interstitialAd.loadAd(buildAdRequest(context));
    }

    public static void showInterstitialAd(Context context) {
        // canShowAds is checked again because ads may have been removed after this ad loaded.
        if (interstitialAd != null && interstitialAd.isLoaded() && canShowAds(context)) {
            interstitialAd.show();
        }
    }
}
