/*
 * Runs the splash consent flow, the exit and home screens' server ads, and AdUtils banner loading
 * against test servers that TestSupport starts before each test. The consent choice is stored in
 * AppPref, posted to the consent server, and decides whether ad requests are non-personalised.
 * Without stored consent, or once ads are removed, no banner view is added. Results arrive
 * asynchronously, so the tests wait through TestSupport.waitFor.
 */
package com.lorsaria.maxbatteryoptimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import com.lorsaria.maxbatteryoptimizer.activities.ExitActivity;
import com.lorsaria.maxbatteryoptimizer.activities.SplashActivity;
import com.lorsaria.maxbatteryoptimizer.activities.StartActivity;
import com.lorsaria.maxbatteryoptimizer.datalayers.retrofit.ApiInterface;
import com.lorsaria.maxbatteryoptimizer.datalayers.retrofit.RetrofitProvider;
import com.lorsaria.maxbatteryoptimizer.datalayers.storage.AppPref;
import com.lorsaria.maxbatteryoptimizer.utils.AdUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The consent flow against the consent server, the server ads, and ads that follow
 * the stored consent.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentAdsTest {
    /**
     * Restored in tearDown, since the EEA test changes the process-wide default.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.startServers();
    }

    @After
    public void tearDown() throws Exception {
        Locale.setDefault(locale);
        TestSupport.awaitCalls();
    }

    @Test
    public void eeaUserChoosesNonPersonalisedAdsAndTheSplashGoesOn() throws Exception {
        // A German default locale makes the user count as in the EEA, which the stored EEA flag
        // confirms below.
        Locale.setDefault(Locale.GERMANY);
        // Counts the selections already posted, so the later wait detects this test's new one.
        int posted = TestSupport.consentServer.selections().size();
        new RetrofitProvider().createService(ApiInterface.class); // the general client, built first
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TextView version = splash.findViewById(R.id.tvAppVersion);
        // The version text stays empty until consent is settled.
        assertEquals("", version.getText().toString());

        // The consent dialog appears only after the server answers; its negative button chooses
        // non-personalised ads.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AppPref pref = AppPref.getInstance(splash);
        assertTrue(pref.getValue(AppPref.ADS_CONSENT_SET_KEY, false));
        assertTrue(pref.getValue(AppPref.SHOW_NON_PERSONALIZE_ADS_KEY, false));
        assertTrue(pref.getValue(AppPref.EEA_USER_KEY, false));
        // Once the choice is stored, the splash goes on and fills in the version.
        assertEquals("Version 1.1.2", version.getText().toString());
        // The selection is posted asynchronously, so the test waits for one more than before and
        // then reads the latest.
        TestSupport.waitFor(() -> TestSupport.consentServer.selections().size() > posted);
        List<?> selections = TestSupport.consentServer.selections();
        assertEquals(false, ((java.util.Map<?, ?>) selections.get(selections.size() - 1)).get("personalized"));
    }

    @Test
    public void unreachableConsentServerLetsTheSplashGoOnWithoutAds() throws Exception {
        // A second reset follows setUp's startServers. After it, the splash still fills its
        // version but stores no consent.
        TestSupport.reset();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TextView version = splash.findViewById(R.id.tvAppVersion);
        TestSupport.waitFor(() -> version.getText().length() > 0);
        assertFalse(AppPref.getInstance(splash).getValue(AppPref.ADS_CONSENT_SET_KEY, false));

        // Advances the main looper's clock 15 seconds so the splash's delayed step runs; that step
        // asks for runtime permissions.
        shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.SECONDS);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());
        FrameLayout banner = new FrameLayout(splash);
        // With no consent stored, loading a banner adds no view.
        AdUtils.loadBannerAd(banner, splash);
        assertEquals(0, banner.getChildCount());
    }

    @Test
    public void exitScreenShowsFourDistinctServerAdsAndOpensTheirStorePage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ExitActivity exit = Robolectric.buildActivity(ExitActivity.class).setup().get();
        View ads = exit.findViewById(R.id.rlAdLayout);
        // The ad layout becomes visible only once the server's ads have arrived.
        TestSupport.waitFor(() -> ads.getVisibility() == View.VISIBLE);

        HashSet<String> names = new HashSet<>();
        for (int id : new int[]{R.id.tvAds1, R.id.tvAds2, R.id.tvAds3, R.id.tvAds4}) {
            names.add(((TextView) exit.findViewById(id)).getText().toString());
        }
        // Compared as sets: the four ads must be distinct, and their order is not checked.
        assertEquals(new HashSet<>(Arrays.asList("Photo Cleaner", "Quick Notes", "Sky Weather", "Tiny Flashlight")), names);
        exit.findViewById(R.id.llAds1).performClick();
        Intent store = shadowOf(exit).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Tapping an ad opens its store details page through a market URI.
        assertTrue(store.getDataString().startsWith("market://details?id=com.example."));
    }

    @Test
    public void homeScreenListsEveryServerAdWithADownloadButton() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        RecyclerView list = home.findViewById(R.id.rvServerAds);
        // Waits for all four ads in the adapter and at least one laid-out row before clicking.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 4 && list.getChildCount() > 0);

        list.getChildAt(0).findViewById(R.id.tvBtnDownLoad).performClick();
        Intent store;
        // Other activities may be started first; the loop skips ahead to the first VIEW intent.
        do {
            store = shadowOf(home).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(store.getAction()));
        // The first row is the Photo Cleaner ad.
        assertEquals("market://details?id=com.example.photocleaner", store.getDataString());
    }

    @Test
    public void adsLoadOnlyWithConsentAndNotAfterAdsWereRemoved() {
        AppPref pref = AppPref.getInstance(RuntimeEnvironment.getApplication());
        FrameLayout banner = new FrameLayout(RuntimeEnvironment.getApplication());
        // No consent yet, so nothing is added.
        AdUtils.loadBannerAd(banner, banner.getContext());
        assertEquals(0, banner.getChildCount());

        pref.setValue(AppPref.ADS_CONSENT_SET_KEY, true);
        pref.setValue(AppPref.SHOW_NON_PERSONALIZE_ADS_KEY, true);
        AdUtils.loadBannerAd(banner, banner.getContext());
        // Consent with non-personalised ads adds an AdView, and its request carries npa set to "1"
        // in the AdMob extras.
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertEquals("1", AdUtils.buildAdRequest(banner.getContext()).getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

        pref.setValue(AppPref.SHOW_NON_PERSONALIZE_ADS_KEY, false);
        // Personalised requests carry no AdMob extras bundle at all.
        assertNull(AdUtils.buildAdRequest(banner.getContext()).getNetworkExtrasBundle(AdMobAdapter.class));
        // Removing ads outweighs consent: the emptied banner stays empty.
        pref.setValue(AppPref.REMOVE_ADS_KEY, true);
        banner.removeAllViews();
        AdUtils.loadBannerAd(banner, banner.getContext());
        assertEquals(0, banner.getChildCount());
    }
}
