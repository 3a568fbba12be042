/*
 * Gives every screen a common start. onCreate inflates and binds the subclass's layout, then asks
 * the consent server whether the user is in the EEA, but only when online and when neither a
 * consent choice nor ad removal is stored. An EEA user gets a dialog, and the choice is posted and
 * stored. Any other user is stored as non-EEA with personalised ads. A null body or a network
 * failure stores nothing. Each of these outcomes ends in onConsentFlowDone, which calls the
 * subclass's Complete. The class also launches screens, shows toasts, requests permissions and
 * fetches the server ads into the cache FileUtils keeps.
 */
package com.lorsaria.maxbatteryoptimizer.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.gson.Gson;
import com.lorsaria.maxbatteryoptimizer.R;
import com.lorsaria.maxbatteryoptimizer.datalayers.model.AdDataResponse;
import com.lorsaria.maxbatteryoptimizer.datalayers.model.Consent;
import com.lorsaria.maxbatteryoptimizer.datalayers.model.ConsentResponse;
import com.lorsaria.maxbatteryoptimizer.datalayers.retrofit.ApiInterface;
import com.lorsaria.maxbatteryoptimizer.datalayers.retrofit.RetrofitProvider;
import com.lorsaria.maxbatteryoptimizer.datalayers.serverad.OnAdLoaded;
import com.lorsaria.maxbatteryoptimizer.datalayers.storage.AppPref;
import com.lorsaria.maxbatteryoptimizer.interfaces.Complete;
import com.lorsaria.maxbatteryoptimizer.interfaces.Privacy;
import com.lorsaria.maxbatteryoptimizer.utils.FileUtils;
import com.lorsaria.maxbatteryoptimizer.utils.PermissionUtils;
import com.lorsaria.maxbatteryoptimizer.utils.PopUtils;
import com.lorsaria.maxbatteryoptimizer.utils.StaticUtils;

import java.util.HashMap;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Inflates and binds getLayoutId(), asks the consent server for the user's ad consent while none is
 * stored, and runs getCompleteCallback() once the consent flow ends, whatever its outcome.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Both point at this activity and are set in onCreate, so they are null before it runs.
     * fetchAdData's callback writes the cache through context.
     */
    protected Context context;
    protected Activity activityContext;
    /** The cached server ads live in shared storage. */
    protected String[] requiredPermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Passed to PermissionUtils together with requiredPermissions, so a subclass can match the
     * permission result against this code.
     */
    protected int permissionRequestCode = 1001;
    /**
     * Kept from ButterKnife.bind so onDestroy can release the view bindings. It stays null when
     * the subclass has no layout.
     */
    private Unbinder unbinder;

    /**
     * Returning null means no content view is set and no views are bound. The method is called
     * twice in onCreate, so it should return the same value each time.
     */
    protected abstract Integer getLayoutId();

    /**
     * May return null, in which case the end of the consent flow goes unreported.
     */
    protected abstract Complete getCompleteCallback();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        activityContext = this;
        if (getLayoutId() != null) {
            setContentView(getLayoutId());
            // Binding has to follow setContentView, since ButterKnife finds the annotated views in
            // the inflated layout.
            unbinder = ButterKnife.bind(this);
        }
        // Runs after binding, so the subclass's views exist before any consent callback can touch
        // them.
        requestConsent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (unbinder != null) {
            unbinder.unbind();
            // Nulling it keeps a second onDestroy from unbinding twice.
            unbinder = null;
        }
    }

    public void launchActivity(Intent intent) {
        launchActivity(intent, false);
    }

    /**
     * With finishCurrent the current screen finishes after the new one starts, so back does not
     * return to it.
     */
    public void launchActivity(Intent intent, boolean finishCurrent) {
        startActivity(intent);
        if (finishCurrent) {
            finish();
        }
    }

    public void showMessage(String message, boolean longDuration) {
        Toast.makeText(this, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    protected void requestRequiredPermissions() {
        PermissionUtils.requestPermissions(this, requiredPermissions, permissionRequestCode);
    }

    /**
     * Fetches this app's server ads, caches them where FileUtils reads them, then tells the
     * listener. Nothing is reported when the server cannot be reached or the cache cannot be written.
     */
    protected void fetchAdData(OnAdLoaded onAdLoaded) {
        // The package name is the key the ads server uses to pick this app's ads.
        RetrofitProvider.createAdService(ApiInterface.class).getServerAdsUsingAppKey(getPackageName())
                .enqueue(new Callback<AdDataResponse>() {
                    @Override
                    public void onResponse(Call<AdDataResponse> call, Response<AdDataResponse> response) {
                        // The listener fires only when there is a body and the cache write
                        // succeeded. It is posted to the UI thread because it updates views.
                        if (response.isSuccessful() && response.body() != null
                                && FileUtils.writeDataFile(context, new Gson().toJson(response.body()))) {
                            runOnUiThread(() -> onAdLoaded.adLoad(true));
                        }
                    }

                    @Override
                    public void onFailure(Call<AdDataResponse> call, Throwable t) {
                        t.printStackTrace();
                    }
                });
    }

    private void requestConsent() {
        AppPref appPref = AppPref.getInstance(this);
        // Skips the request when offline, when a choice is already stored, or when ads were
        // removed. In each of these cases nothing here calls onConsentFlowDone.
        if (!StaticUtils.isInternetConnected(this) || appPref.getValue(AppPref.ADS_CONSENT_SET_KEY, false)
                || appPref.getValue(AppPref.REMOVE_ADS_KEY, false)) {
            return;
        }
        // The same map is later posted back with the user's choice added under "personalized".
        HashMap<String, Object> request = new HashMap<>();
        request.put("packageName", getPackageName());
        // The country comes from the device locale, not from location, for example "DE" for a
        // German locale.
        request.put("country", Locale.getDefault().getCountry());
        RetrofitProvider.createConsentService(ApiInterface.class).getConsent(request).enqueue(new Callback<Consent>() {
            @Override
            public void onResponse(Call<Consent> call, Response<Consent> response) {
                // An unsuccessful HTTP status also gives a null body, so it is handled like a
                // failure. Nothing is stored, and the request runs again on the next start.
                Consent consent = response.body();
                runOnUiThread(() -> {
                    if (consent == null) {
                        onConsentFlowDone();
                    } else if (consent.isEeaUser()) {
                        showConsentDialog(consent, request);
                    } else {
                        // A non-EEA user is stored at once with personalised ads and is never
                        // asked again.
                        storeConsent(false, false);
                    }
                });
            }

            @Override
            public void onFailure(Call<Consent> call, Throwable t) {
                runOnUiThread(() -> onConsentFlowDone());
            }
        });
    }

    /**
     * Shows the server's policy to an EEA user, who picks personalised or non-personalised ads; the
     * choice is posted to the consent server and stored.
     */
    private void showConsentDialog(Consent consent, HashMap<String, Object> request) {
        // Runs after either button has put the choice into request. The post's answer is ignored,
        // and the choice is stored locally whether or not the post succeeds.
        Privacy privacy = () -> {
            RetrofitProvider.createConsentService(ApiInterface.class).postSelection(request)
                    .enqueue(new Callback<ConsentResponse>() {
                        @Override
                        public void onResponse(Call<ConsentResponse> call, Response<ConsentResponse> response) {
                        }

                        @Override
                        public void onFailure(Call<ConsentResponse> call, Throwable t) {
                            t.printStackTrace();
                        }
                    });
            // Reads the flag the clicked button just put. For example, personalized true stores
            // nonPersonalizedAds as false.
            storeConsent(true, !(Boolean) request.get("personalized"));
        };
        PopUtils.showConfirmDialog(this, getString(R.string.ad_privacy_policy), consent.getPrivacyPolicy(),
                getString(R.string.personalized_ads), getString(R.string.non_personalized_ads), false,
                (dialog, which) -> {
                    request.put("personalized", true);
                    privacy.onPrivacyAccepted();
                },
                (dialog, which) -> {
                    request.put("personalized", false);
                    privacy.onPrivacyAccepted();
                });
    }

    private void storeConsent(boolean eeaUser, boolean nonPersonalizedAds) {
        AppPref appPref = AppPref.getInstance(this);
        appPref.setValue(AppPref.EEA_USER_KEY, eeaUser);
        appPref.setValue(AppPref.SHOW_NON_PERSONALIZE_ADS_KEY, nonPersonalizedAds);
        // This flag stops later consent requests and is what AdUtils.canShowAds waits for before
        // loading ads.
        appPref.setValue(AppPref.ADS_CONSENT_SET_KEY, true);
        onConsentFlowDone();
    }

    private void onConsentFlowDone() {
        Complete complete = getCompleteCallback();
        if (complete != null) {
            complete.onComplete();
        }
    }
}
