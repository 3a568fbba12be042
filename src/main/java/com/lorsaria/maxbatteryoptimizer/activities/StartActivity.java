/*
 * Runs the home screen. onCreate starts the battery-watching service, wires the two text links,
 * sets up the ad list adapter, shows the server ads, schedules a daily reminder, loads AdMob ads
 * and checks for an update. Server ads come from the JSON cache FileUtils keeps. When the cache is
 * empty, BaseActivity.fetchAdData fills it and calls adLoad, which reads it again. showAds lays
 * out up to four tiles from the shuffled order in adOrder, and tile clicks use the same order to
 * find the ad shown. onComplete runs once directly and again when BaseActivity's consent flow
 * ends.
 */
package com.lorsaria.maxbatteryoptimizer.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.lorsaria.maxbatteryoptimizer.R;
import com.lorsaria.maxbatteryoptimizer.adapters.AdvertiseAdapter;
import com.lorsaria.maxbatteryoptimizer.checkupdate.UpdateChecker;
import com.lorsaria.maxbatteryoptimizer.datalayers.model.AdDataResponse;
import com.lorsaria.maxbatteryoptimizer.datalayers.model.AdsOfThisCategory;
import com.lorsaria.maxbatteryoptimizer.datalayers.serverad.OnAdLoaded;
import com.lorsaria.maxbatteryoptimizer.interfaces.Complete;
import com.lorsaria.maxbatteryoptimizer.notification.receiver.NotificationReceiver;
import com.lorsaria.maxbatteryoptimizer.notification.service.WatchBatteryStatsService;
import com.lorsaria.maxbatteryoptimizer.utils.AdUtils;
import com.lorsaria.maxbatteryoptimizer.utils.FileUtils;
import com.lorsaria.maxbatteryoptimizer.utils.PopUtils;
import com.lorsaria.maxbatteryoptimizer.utils.view.CustomRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

/**
 * The home screen: starts an optimization, opens the battery, power-settings and licence screens,
 * shows this app's server ads and offers the store page when an update is out.
 */
public class StartActivity extends BaseActivity implements OnAdLoaded, Complete {

    @BindView(R.id.tvtittle)
    AppCompatTextView tvtittle;
    @BindView(R.id.rlToolBar)
    RelativeLayout rlToolBar;
    @BindView(R.id.fl_native_ad)
    FrameLayout flNativeAd;
    @BindView(R.id.tvStartButton)
    AppCompatTextView tvStartButton;
    @BindView(R.id.tvInfoText)
    AppCompatTextView tvInfoText;
    @BindView(R.id.tvBatteryGif)
    GifImageView tvBatteryGif;
    @BindView(R.id.textView)
    TextView textView;
    @BindView(R.id.addPrivacy)
    ImageView addPrivacy;
    @BindView(R.id.rlPolicy)
    RelativeLayout rlPolicy;
    /**
     * The four ad tiles: each llAds row is the click target, and its ivAds and tvAds show the logo
     * and name. Tiles 3 and 4 sit in llHorizontal2.
     */
    @BindView(R.id.ivAds1)
    ImageView ivAds1;
    @BindView(R.id.tvAds1)
    TextView tvAds1;
    @BindView(R.id.llAds1)
    LinearLayout llAds1;
    @BindView(R.id.ivAds2)
    ImageView ivAds2;
    @BindView(R.id.tvAds2)
    TextView tvAds2;
    @BindView(R.id.llAds2)
    LinearLayout llAds2;
    @BindView(R.id.llHorizontal1)
    LinearLayout llHorizontal1;
    @BindView(R.id.ivAds3)
    ImageView ivAds3;
    @BindView(R.id.tvAds3)
    TextView tvAds3;
    @BindView(R.id.llAds3)
    LinearLayout llAds3;
    @BindView(R.id.ivAds4)
    ImageView ivAds4;
    @BindView(R.id.tvAds4)
    TextView tvAds4;
    @BindView(R.id.llAds4)
    LinearLayout llAds4;
    @BindView(R.id.llHorizontal2)
    LinearLayout llHorizontal2;
    /**
     * Holds all four tiles and is hidden with fewer than two ads. adLoad treats it being non-null
     * as a sign the views are still bound.
     */
    @BindView(R.id.rlAdLayout)
    RelativeLayout rlAdLayout;
    @BindView(R.id.ivRateApp)
    AppCompatImageView ivRateApp;
    /**
     * Holds the rvServerAds list and is hidden when there are no ads.
     */
    @BindView(R.id.rlServerAdvertise)
    RelativeLayout rlServerAdvertise;

    /**
     * Null until a cache is parsed. rlPolicy shows only when it is set, because the policy click
     * reads its privacy URL.
     */
    AdDataResponse adDataResponse;
    /**
     * Replaced by the cached list in loadAdData, so showAds hands the new list to the adapter
     * through setAds.
     */
    List<AdsOfThisCategory> ads = new ArrayList<>();
    /** The ads' indices in random order; tile n shows the ad at position n - 1. */
    List<Integer> adOrder = new ArrayList<>();
    AdvertiseAdapter advertiseAdapter;

    @Override
    protected Integer getLayoutId() {
        return R.layout.activity_start;
    }

    @Override
    protected Complete getCompleteCallback() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started on every creation of this screen; starting a service that is already running
        // does not create a second instance.
        startService(new Intent(this, WatchBatteryStatsService.class));
        tvInfoText.setOnClickListener(view -> launchActivity(new Intent(this, PowerSettingsActivity.class)));
        textView.setOnClickListener(view -> launchActivity(new Intent(this, LicenseDetailActivity.class)));
        // The anonymous subclass sends list clicks to the tapped ad's store URL.
        advertiseAdapter = new AdvertiseAdapter(this, ads) {
            @Override
            public void onAdClicked(int position, AdsOfThisCategory ad) {
                openUrl(ad.getPlayStoreUrl());
            }
        };
        ((CustomRecyclerView) findViewById(R.id.rvServerAds)).setAdapter(advertiseAdapter);
        // With an empty cache this shows no ad area until adLoad arrives.
        loadAdData();
        scheduleReminder();
        // Called directly because BaseActivity calls it only when a consent request actually ran.
        // With consent already stored, this call is what loads the AdMob ads.
        onComplete();
        checkForUpdate();
    }

    /**
     * Sends NotificationReceiver the app's reminder once a day; setting it again replaces the
     * earlier alarm, since the PendingIntent is the same.
     */
    private void scheduleReminder() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        PendingIntent reminder = PendingIntent.getBroadcast(this, 0,
                new Intent(this, NotificationReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // The first alarm is one day from now. RTC_WAKEUP wakes the device, and the inexact repeat
        // lets the system batch the alarm with others.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, reminder);
    }

    /**
     * Shows the cached server ads, or fetches them first when nothing is cached; adLoad then comes
     * back here.
     */
    private void loadAdData() {
        String data = FileUtils.readDataFile(this);
        // An empty string covers both a missing cache file and an unreadable one.
        if (TextUtils.isEmpty(data)) {
            fetchAdData(this);
        } else {
            adDataResponse = new Gson().fromJson(data, AdDataResponse.class);
            // Only the first category's ads are shown, so the cached JSON is expected to hold at
            // least one category.
            ads = adDataResponse.getData().get(0).getAdsOfThisCategory();
        }
        // Runs on both paths, so without a cache the tiles stay hidden until adLoad brings data.
        showAds();
    }

    /**
     * Four distinct random ads when there are four or more, two when there are two or three, and no
     * ad area otherwise.
     */
    private void showAds() {
        // For example, 3 ads give 2 tiles, and the third ad appears only in the list. 1 ad gives
        // no tiles, but the list still shows it.
        int tiles = ads.size() >= 4 ? 4 : ads.size() >= 2 ? 2 : 0;
        // Rebuilt on each call, so a reload reshuffles the tiles. The clear keeps indices from an
        // older, longer list out.
        adOrder.clear();
        for (int i = 0; i < ads.size(); i++) {
            adOrder.add(i);
        }
        Collections.shuffle(adOrder);
        ImageView[] icons = {ivAds1, ivAds2, ivAds3, ivAds4};
        TextView[] names = {tvAds1, tvAds2, tvAds3, tvAds4};
        // Tile i shows the ad at adOrder[i], so the first tiles of a shuffle get distinct ads. For
        // example, adOrder [2,0,3,1] puts ad 2 on the first tile.
        for (int i = 0; i < tiles; i++) {
            AdsOfThisCategory ad = ads.get(adOrder.get(i));
            FileUtils.setTextAndLoadImage(icons[i], ad.getAppLogo(), ad.getAppName(), names[i], this);
        }
        rlAdLayout.setVisibility(tiles > 0 ? View.VISIBLE : View.GONE);
        // The second row holds tiles 3 and 4, so it shows only when there are four tiles.
        llHorizontal2.setVisibility(tiles == 4 ? View.VISIBLE : View.GONE);
        rlServerAdvertise.setVisibility(ads.isEmpty() ? View.GONE : View.VISIBLE);
        rlPolicy.setVisibility(adDataResponse == null ? View.GONE : View.VISIBLE);
        advertiseAdapter.setAds(ads);
    }

    @OnClick({R.id.rlPolicy, R.id.llAds1, R.id.llAds2, R.id.llAds3, R.id.llAds4, R.id.ivRateApp,
            R.id.click_target, R.id.llOptimizeNow})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.llOptimizeNow:
                launchActivity(new Intent(this, OptimizeTimeActivity.class));
                break;
            case R.id.click_target:
                launchActivity(new Intent(this, BatteryInfoActivity.class));
                break;
            case R.id.ivRateApp:
                openStorePage();
                break;
            case R.id.rlPolicy:
                Intent intent = new Intent(this, PrivacyPolicyActivity.class);
                intent.putExtra("url", adDataResponse.getPrivacyUrl());
                launchActivity(intent);
                break;
            case R.id.llAds1:
                openAd(0);
                break;
            case R.id.llAds2:
                openAd(1);
                break;
            case R.id.llAds3:
                openAd(2);
                break;
            case R.id.llAds4:
                openAd(3);
                break;
        }
    }

    private void openAd(int tile) {
        // Tiles map through adOrder as in showAds. A tile number at or past the ad count opens
        // nothing.
        if (tile < adOrder.size()) {
            openUrl(ads.get(adOrder.get(tile)).getPlayStoreUrl());
        }
    }

    private void openStorePage() {
        // The market scheme opens the store app. Without one, openUrl catches
        // ActivityNotFoundException and nothing happens.
        openUrl("market://details?id=" + getPackageName());
    }

    /**
     * Asks the store whether a newer version is out and offers to open its page.
     */
    private void checkForUpdate() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            new UpdateChecker(this).checkForUpdate(packageInfo, (info, latestVersion, updateTime, updateNeeded) -> {
                // The isFinishing check keeps the dialog off a screen that is already closing.
                if (updateNeeded && !isFinishing()) {
                    PopUtils.showConfirmDialog(this, getString(R.string.update_available),
                            getString(R.string.update_available_text), getString(R.string.update),
                            getString(R.string.cancel), true, (dialog, which) -> openStorePage(), null);
                }
            });
        } catch (PackageManager.NameNotFoundException e) {
            // The update check is skipped if the app's own package cannot be found.
            e.printStackTrace();
        }
    }

    private void openUrl(String url) {
        // An ad without a store URL is ignored rather than started as an empty Intent.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back never closes this screen directly. ExitActivity opens on top instead, and this
        // screen stays in the back stack.
        launchActivity(new Intent(this, ExitActivity.class));
    }

    @Override
    public void adLoad(boolean isLoaded) {
        // adLoad can arrive after onDestroy unbound the views. Unbinding nulls the bound fields,
        // so a null rlAdLayout means the screen is gone.
        if (rlAdLayout != null) {
            // Reads the cache the fetch just wrote. Since adLoad comes only after a successful
            // write, this normally does not fetch again.
            loadAdData();
        }
    }

    /**
     * Runs at start and again once the consent flow ends, since ads load only with consent.
     */
    @Override
    public void onComplete() {
        // Both calls return early in AdUtils until consent is stored, so the first call at start
        // may load nothing.
        AdUtils.loadNativeAd(flNativeAd, this);
        AdUtils.initInterstitialAd(this);
    }
}
