/*
 * Shows the app version, may load an interstitial ad, then after a delay checks runtime
 * permissions and opens StartActivity, showing the ad over it if one loaded. onCreate starts this
 * at once when offline, or when ad consent or ad removal is already stored; otherwise it starts
 * only when onComplete is called. Three paths lead to checkPermissionsAndProceed: the timer
 * finishing, the ad loading (which cancels the timer), or the ad failing (which swaps the timer
 * for a 3-second wait). The launched flag makes sure StartActivity opens only once, and onDestroy
 * stops every pending path.
 */
package com.lorsaria.maxbatteryoptimizer.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.widget.TextView;

import butterknife.BindView;

import com.lorsaria.maxbatteryoptimizer.R;
import com.lorsaria.maxbatteryoptimizer.datalayers.storage.AppPref;
import com.lorsaria.maxbatteryoptimizer.interfaces.Complete;
import com.lorsaria.maxbatteryoptimizer.utils.PermissionUtils;
import com.lorsaria.maxbatteryoptimizer.utils.StaticUtils;
import com.lorsaria.maxbatteryoptimizer.utils.logger.CustomLog;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends BaseActivity implements Complete {
    @BindView(R.id.tvAppVersion)
    TextView tvAppVersion;
    /**
     * Set by computeDelay to either 3000 or 15000 milliseconds before the timer is built.
     */
    int delayMillis;
    CountDownTimer countDownTimer;
    InterstitialAd interstitialAd;
    /**
     * Becomes true on the first call to goToStartActivity, so later timer, ad or permission
     * callbacks cannot open a second StartActivity.
     */
    boolean launched = false;
    Handler handler = new Handler();

    @Override
    protected Integer getLayoutId() {
        return R.layout.activity_splash;
    }

    @Override
    protected Complete getCompleteCallback() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When online with no stored consent and ads not removed, nothing starts here; the splash
        // then waits for onComplete.
        if (!StaticUtils.isInternetConnected(SplashActivity.this)) {
            startSplash();
        } else {
            if (AppPref.getInstance(this).getValue(AppPref.ADS_CONSENT_SET_KEY, false)
                    || AppPref.getInstance(this).getValue(AppPref.REMOVE_ADS_KEY, false))
                startSplash();
        }
    }

    private void startSplash() {
        // If the view was never bound, no timer, ad or navigation is set up.
        if (tvAppVersion != null) {
            setVersionText();
            // setupInterstitialAd must run before loadAd, because loadAd does nothing while
            // interstitialAd is null.
            setupInterstitialAd();
            loadAd();
            // delayMillis has to be computed before the timer is built, because the timer reads
            // it.
            computeDelay();
            // The one-second tick does nothing; only onFinish matters, as the fallback in case the
            // ad neither loads nor fails in time.
            countDownTimer = new CountDownTimer(delayMillis, 1000) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    checkPermissionsAndProceed();
                }
            }.start();
        }
    }

    /**
     * Examples: online without ad removal gives 15000 ms; online with ads removed gives 3000 ms;
     * offline always gives 3000 ms, because the later check overrides both.
     */
    private void computeDelay() {
        if (AppPref.getInstance(this).getValue(AppPref.REMOVE_ADS_KEY, false)) {
            delayMillis = 3 * 1000;
        } else {
            delayMillis = 15 * 1000;
        }
        if (!StaticUtils.isInternetConnected(SplashActivity.this))
            delayMillis = 3 * 1000;
    }

    private void setupInterstitialAd() {
        // Without the consent flag no ad object is created, so loadAd and the show in
        // goToStartActivity are skipped.
        if (AppPref.getInstance(this).getValue(AppPref.ADS_CONSENT_SET_KEY, false)) {
            interstitialAd = new InterstitialAd(SplashActivity.this);
            interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The timer is cancelled so its onFinish cannot proceed a second time;
                    // proceeding now lets goToStartActivity find the ad loaded and show it.
                    cancelTimer();
                    checkPermissionsAndProceed();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // The remaining timer time is dropped, so a failed load proceeds 3 seconds
                    // after the failure instead of waiting out the full splash delay.
                    cancelTimer();
                    handler.postDelayed(() -> {
                        cancelTimer();
                        checkPermissionsAndProceed();
                    }, 3 * 1000);
                }
            });
        }
    }

    private void goToStartActivity() {
        if (!launched) {
            launched = true;
            // StartActivity is launched first, the loaded ad is shown over it, and then the splash
            // is finished.
            launchActivity(new Intent(SplashActivity.this, StartActivity.class));
            if (interstitialAd != null && interstitialAd.isLoaded())
                interstitialAd.show();
            finish();
        }
    }

    /**
     * Leaving the splash stops the timer, the failed-ad wait and the ad listener, so none of them
     * opens the start screen afterwards.
     */
    @Override
    protected void onDestroy() {
        // The timer is stopped and any pending failed-ad wait is removed from the handler.
        cancelTimer();
        handler.removeCallbacksAndMessages(null);
        if (interstitialAd != null)
            interstitialAd.setAdListener(null);
        super.onDestroy();
    }

    private void cancelTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            // Clearing the field makes repeat calls, from the listener and from onDestroy, do
            // nothing.
            countDownTimer = null;
        }
    }

    private void setVersionText() {
        // The version text is added to the end of the localized label.
        tvAppVersion.setText(getString(R.string.app_version).concat("1.1.2"));
    }

    private void loadAd() {
        if (interstitialAd != null) {
            AdRequest adRequest;
            // When non-personalized ads are preferred, the request carries the AdMob "npa" extra
            // set to "1".
            if (AppPref.getInstance(activityContext).getValue(AppPref.SHOW_NON_PERSONALIZE_ADS_KEY, false)) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
                CustomLog.logError("Non personalize", "Non personalize");
            } else {
                adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
            }
            interstitialAd.loadAd(adRequest);
        }
    }

    private void checkPermissionsAndProceed() {
        // An empty requiredPermissions array skips all permission handling.
        if (requiredPermissions.length > 0) {
            if (PermissionUtils.hasPermissions(this, requiredPermissions)) {
                goToStartActivity();
            } else {
                // Any open permission dialog is closed before the system request is shown.
                PermissionUtils.dismissPermissionDialog();
                requestRequiredPermissions();
            }
        } else {
            goToStartActivity();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionRequestCode) {
            List<String> permissionsGranted = new ArrayList<>();
            // permissions and grantResults are parallel arrays; each granted entry is collected by
            // index.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    permissionsGranted.add(permissions[i]);
                }
            }
            // Example: two results with one denied gives 1 against 2, so the rationale is shown.
            // An empty result (a cancelled request) gives 0 against 0 and matches, but the length
            // check below stops it from proceeding, so nothing happens.
            if (permissionsGranted.size() == grantResults.length) {
                //Proceed
                if (grantResults.length > 0) {
                    proceed();
                }
            } else {
                showPermissionRationale(requestCode,
                        getString(R.string.access_permission_msg),
                        getString(R.string.allow_access_setting_permission_text_2));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This handles the return from the app settings screen, which openAppSettings opens with
        // the same request code.
        if (requestCode == permissionRequestCode) {
            if (PermissionUtils.hasPermissions(SplashActivity.this, requiredPermissions)) {
                proceed();
            } else {
                showPermissionRationale(requestCode,
                        getString(R.string.access_permission_msg),
                        getString(R.string.allow_access_setting_permission_text_2));
            }
        }
    }

    private void proceed() {
        goToStartActivity();
    }

    private void showPermissionRationale(final int permissionConstant, String title, String msg) {
        PermissionUtils.dismissPermissionDialog();
        // On the first choice, when the system will no longer show its own prompt, the app
        // settings screen is opened; otherwise the permissions are requested again. The second
        // listener proceeds to StartActivity without the permissions.
        PermissionUtils.showPermissionDialog(this, title, msg, true, view -> {
            if (!PermissionUtils.shouldShowRationale(this, requiredPermissions)) {
                StaticUtils.openAppSettings(this, permissionConstant);
            } else  {
                PermissionUtils.requestPermissions(this, requiredPermissions, permissionConstant);
            }
        }, view -> proceed());
    }

    @Override
    public void onComplete() {
        startSplash();
    }
}
