/*
 * Displays the page at the address passed in the launching intent's "url" extra inside a
 * full-screen WebView, with a toolbar whose up arrow goes back. onCreate calls setupLayout, which
 * itself runs setupToolbar and loadContent, and then calls both again, so each creation configures
 * the toolbar twice and loads the page twice. The view fields are filled by
 * PrivacyPolicyActivity_ViewBinding.
 */
package com.lorsaria.maxbatteryoptimizer.activities;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import butterknife.BindView;

import com.lorsaria.maxbatteryoptimizer.R;
import com.lorsaria.maxbatteryoptimizer.interfaces.Complete;

@SuppressLint("SetJavaScriptEnabled")
public class PrivacyPolicyActivity extends BaseActivity {
    @BindView(R.id.tvToolbarTitle)
    AppCompatTextView tvToolbarTitle;
    @BindView(R.id.tbMain)
    Toolbar tbMain;
    @BindView(R.id.wvAll)
    WebView wvAll;

    @Override
    protected Integer getLayoutId() {
        return R.layout.activity_webview_all;
    }

    @Override
    protected Complete getCompleteCallback() {
        // No completion callback is supplied, unlike the splash screen, which returns itself here.
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLayout();
        setupToolbar();
        loadContent();
    }

    private void setupLayout() {
        setupToolbar();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }
        // The cast assumes the WebView's parent gives it MarginLayoutParams; any other parent type
        // would throw a ClassCastException here.
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) wvAll.getLayoutParams();
        // setMargins takes raw pixels, so the 20-pixel side gap is narrower on denser screens.
        marginLayoutParams.setMargins(20, 0, 20, 0);
        wvAll.setLayoutParams(marginLayoutParams);
        loadContent();
    }

    private void setupToolbar() {
        tbMain.setNavigationIcon(R.drawable.ic_back);
        setSupportActionBar(tbMain);
        // The toolbar still serves as the action bar, but it is hidden, so its title and up arrow
        // are not visible.
        tbMain.setVisibility(View.GONE);
        tvToolbarTitle.setText(getString(R.string.ad_privacy_policy));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void loadContent() {
        // finish() only schedules closing; it does not return, so the settings and load below
        // still run.
        if(getIntent()==null) finish();
        wvAll.clearCache(true);
        wvAll.getSettings().setJavaScriptEnabled(true);
        wvAll.getSettings().setBuiltInZoomControls(true);
        // An initial scale of 1 combined with overview mode and a wide viewport makes the page
        // start zoomed out to fit the screen width.
        wvAll.setInitialScale(1);
        wvAll.getSettings().setLoadWithOverviewMode(true);
        wvAll.getSettings().setUseWideViewPort(true);
        // getStringExtra returns null when the intent has no "url" extra.
        wvAll.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar menu items
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves like the back key, and the item is still passed to the
                // superclass afterwards.
                super.onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
