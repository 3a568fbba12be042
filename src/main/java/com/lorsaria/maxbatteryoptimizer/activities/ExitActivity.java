/*
 * Shows a full-screen exit prompt, and up to four app promotions are drawn at random from a cached
 * ad list. loadAdData reads the ad JSON through FileUtils, takes the ads of the first category and
 * calls showAds. showAds picks distinct random indexes into that list, fills the tiles and sets
 * which rows are visible. onViewClicked later uses the same index fields to open the chosen tile's
 * store link, so a click always matches the tile last drawn. The cache is reloaded in onCreate, in
 * onResume and whenever adLoad is called back, and each reload draws a new random set.
 */
package com.lorsaria.maxbatteryoptimizer.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.lorsaria.maxbatteryoptimizer.R;
import com.lorsaria.maxbatteryoptimizer.datalayers.model.AdDataResponse;
import com.lorsaria.maxbatteryoptimizer.datalayers.model.AdsOfThisCategory;
import com.lorsaria.maxbatteryoptimizer.datalayers.serverad.OnAdLoaded;
import com.lorsaria.maxbatteryoptimizer.interfaces.Complete;
import com.lorsaria.maxbatteryoptimizer.utils.FileUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * This activity shows exit alert for user.
 */

public class ExitActivity extends BaseActivity implements OnAdLoaded {

    @BindView(R.id.btnYes)
    AppCompatButton btnYes;
    @BindView(R.id.btnNo)
    AppCompatButton btnNo;


    @BindView(R.id.rlContent)
    RelativeLayout rlContent;
    @BindView(R.id.rlExitActivityRoot)
    RelativeLayout rlExitActivityRoot;
    @BindView(R.id.rlPolicy)
    RelativeLayout rlpolicy;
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
     * Indexes into ads for the four tiles, set by showAds and read by onViewClicked; each stays 0
     * until showAds assigns it.
     */
    int adIndex1, adIndex2, adIndex3, adIndex4;
    /**
     * One Animation object per image, so each view runs its own instance of the same zoom
     * resource.
     */
    Animation zoomAnim1, zoomAnim2, zoomAnim3, zoomAnim4;
    @BindView(R.id.rlAdLayout)
    RelativeLayout rlAdLayout;
    AdDataResponse adDataResponse;
    List<AdsOfThisCategory> ads = new ArrayList<>();

    @Override
    protected Integer getLayoutId() {
        return R.layout.activity_exit;
    }

    @Override
    protected Complete getCompleteCallback() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before any content view is set, so this call
        // comes before super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        zoomAnim1 = AnimationUtils.loadAnimation(this, R.anim.ad_zoom);
        zoomAnim2 = AnimationUtils.loadAnimation(this, R.anim.ad_zoom);
        zoomAnim3 = AnimationUtils.loadAnimation(this, R.anim.ad_zoom);
        zoomAnim4 = AnimationUtils.loadAnimation(this, R.anim.ad_zoom);
        loadAdData();
    }

    /**
     * When the cached file is empty, this starts a fetch and passes this activity, which
     * implements OnAdLoaded, so adLoad can run this method again later. showAds runs in both
     * branches, and with an empty list it hides the ad area.
     */
    private void loadAdData() {
        String data = FileUtils.readDataFile(this);

        if (TextUtils.isEmpty(data)) {
            fetchAdData(this);
        } else {
            adDataResponse = new Gson().fromJson(data, AdDataResponse.class);
            // Only the first category of the response is used; its ad list replaces whatever list
            // the previous load left.
            ads = adDataResponse.getData().get(0).getAdsOfThisCategory();
        }

        showAds();
    }


    @OnClick({R.id.btnNo, R.id.btnYes, R.id.llAds1, R.id.llAds2, R.id.llAds3, R.id.llAds4, R.id.rlPolicy})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btnNo:
                finish();
                break;
            // finishAffinity closes this activity and the activities below it in the task that
            // share its affinity, which ends the app's screens; btnNo only closes this prompt.
            case R.id.btnYes:
                finishAffinity();
                break;
            case R.id.llAds1:
                // The size check stops a click on a tile from reaching get() while no ads are
                // loaded.
                if (ads.size() > 0) {
                    openAdUrl(ads.get(adIndex1).getPlayStoreUrl());
                }
                break;
            case R.id.llAds2:
                if (ads.size() > 0) {

                    openAdUrl(ads.get(adIndex2).getPlayStoreUrl());
                }
                break;
            case R.id.llAds3:
                if (ads.size() > 0) {
                    openAdUrl(ads.get(adIndex3).getPlayStoreUrl());
                }
                break;
            case R.id.llAds4:
                if (ads.size() > 0) {
                    openAdUrl(ads.get(adIndex4).getPlayStoreUrl());
                }
                break;
            case R.id.rlPolicy:
                openPrivacyPolicy();
                break;
        }
    }

    @Override
    protected void onResume() {
        // Reloading here redraws the tiles with a new random choice each time the screen comes
        // back to the foreground.
        loadAdData();
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    public void showAds() {
        rlAdLayout.setVisibility(View.VISIBLE);
        // The rejection loops end because two or more entries guarantee a second distinct index,
        // and more than three guarantee a fourth. For example, with 5 ads, if adIndex1 is 2,
        // adIndex2 is drawn again until it is not 2.
        if (ads.size() >= 2) {

            adIndex1 = nextRandomAdIndex();
            FileUtils.setTextAndLoadImage(ivAds1, ads.get(adIndex1).getAppLogo(), ads.get(adIndex1).getAppName(), tvAds1, this);

            adIndex2 = nextRandomAdIndex();
            while (adIndex1 == adIndex2) {
                adIndex2 = nextRandomAdIndex();
            }

            FileUtils.setTextAndLoadImage(ivAds2, ads.get(adIndex2).getAppLogo(), ads.get(adIndex2).getAppName(), tvAds2, this);
        }
        if (ads.size() > 3) {

            adIndex3 = nextRandomAdIndex();
            while (adIndex1 == adIndex3 || adIndex2 == adIndex3) {
                adIndex3 = nextRandomAdIndex();
            }

            FileUtils.setTextAndLoadImage(ivAds3, ads.get(adIndex3).getAppLogo(), ads.get(adIndex3).getAppName(), tvAds3, this);

            adIndex4 = nextRandomAdIndex();
            while (adIndex1 == adIndex4 || adIndex2 == adIndex4 || adIndex3 == adIndex4) {
                adIndex4 = nextRandomAdIndex();
            }


            FileUtils.setTextAndLoadImage(ivAds4, ads.get(adIndex4).getAppLogo(), ads.get(adIndex4).getAppName(), tvAds4, this);
        }

        // Four or more ads show both rows, exactly two show only the first row, and any other
        // count hides the whole ad area.
        if (ads.size() > 3) {
            llHorizontal1.setVisibility(View.VISIBLE);
            llHorizontal2.setVisibility(View.VISIBLE);
        } else if (ads.size() == 2) {
            llHorizontal1.setVisibility(View.VISIBLE);
            llHorizontal2.setVisibility(View.GONE);
        } else {
            rlAdLayout.setVisibility(View.GONE);
            llHorizontal1.setVisibility(View.VISIBLE);
            llHorizontal2.setVisibility(View.GONE);
        }
        ivAds1.startAnimation(zoomAnim1);
        ivAds4.startAnimation(zoomAnim4);
        ivAds2.startAnimation(zoomAnim2);
        ivAds3.startAnimation(zoomAnim3);
    }

    /**
     * Returns a uniform index from 0 to size-1; for example, 5 ads give nextInt(5), which is 0 to
     * 4. The list must not be empty when this is called.
     */
    public int nextRandomAdIndex() {
        int min = 0;
        int max = ads.size() - 1;
        return new Random().nextInt((max - min) + 1) + min;

    }

    private void openAdUrl(String url) {

        // Null or empty links are ignored, and any exception from starting the view intent is
        // caught and dropped, so a link that no app can handle leaves the screen as it is.
        if (!TextUtils.isEmpty(url)) {
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(url));
                startActivity(browserIntent);
            } catch (Exception e) {
            }
        }
    }

    private void openPrivacyPolicy() {
        Intent intent = new Intent(this, PrivacyPolicyActivity.class);
        // This reads the privacy URL from the response parsed in loadAdData.
        intent.putExtra("url", adDataResponse.getPrivacyUrl());
        launchActivity(intent);
    }

    @Override
    public void adLoad(boolean isLoaded) {
        if (rlAdLayout != null) {
            loadAdData();
        }
    }
}
