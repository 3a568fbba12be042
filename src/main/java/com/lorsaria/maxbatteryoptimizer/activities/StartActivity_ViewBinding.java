/*
 * Looks up every required view of a StartActivity layout inside the given source view and stores
 * each one on the activity's fields. It also attaches debounced click listeners to eight views,
 * and each listener forwards to the activity's single onViewClicked(View) method. The constructor
 * runs on the UI thread once for each layout. unbind() reverses the binding: it nulls the
 * activity's fields and detaches every listener. A second unbind() call throws
 * IllegalStateException. The private View fields keep the eight clickable views so their listeners
 * can be removed later, including click_target and llOptimizeNow, which have no field on the
 * activity.
 */
package com.lorsaria.maxbatteryoptimizer.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lorsaria.maxbatteryoptimizer.R;

import pl.droidsonroids.gif.GifImageView;

public class StartActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind(), and that null is what makes a repeated unbind() fail.
   */
  private StartActivity target;

  /**
   * Each of these View fields holds a view that received a click listener, so unbind() can clear
   * it without needing the activity's fields.
   */
  private View rlPolicyView;

  private View llAds1View;

  private View llAds2View;

  private View llAds3View;

  private View llAds4View;

  private View ivRateAppView;

  private View clickTargetView;

  private View optimizeNowView;

  @UiThread
  public StartActivity_ViewBinding(StartActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup fails with an exception that names the field when the id is missing
    // from the layout or the view has another type, so the layout and these fields must change
    // together.
    target.tvtittle = Utils.findRequiredViewAsType(source, R.id.tvtittle, "field 'tvtittle'", AppCompatTextView.class);
    target.rlToolBar = Utils.findRequiredViewAsType(source, R.id.rlToolBar, "field 'rlToolBar'", RelativeLayout.class);
    target.flNativeAd = Utils.findRequiredViewAsType(source, R.id.fl_native_ad, "field 'flNativeAd'", FrameLayout.class);
    target.tvStartButton = Utils.findRequiredViewAsType(source, R.id.tvStartButton, "field 'tvStartButton'", AppCompatTextView.class);
    target.tvInfoText = Utils.findRequiredViewAsType(source, R.id.tvInfoText, "field 'tvInfoText'", AppCompatTextView.class);
    target.tvBatteryGif = Utils.findRequiredViewAsType(source, R.id.tvBatteryGif, "field 'tvBatteryGif'", GifImageView.class);
    target.textView = Utils.findRequiredViewAsType(source, R.id.textView, "field 'textView'", TextView.class);
    target.addPrivacy = Utils.findRequiredViewAsType(source, R.id.addPrivacy, "field 'addPrivacy'", ImageView.class);
    // The lookup and the cast are separate steps here because the same view both fills a field and
    // gets a listener, and the description string names both uses for the error message.
    view = Utils.findRequiredView(source, R.id.rlPolicy, "field 'rlPolicy' and method 'onViewClicked'");
    target.rlPolicy = Utils.castView(view, R.id.rlPolicy, "field 'rlPolicy'", RelativeLayout.class);
    rlPolicyView = view;
    // ButterKnife's debouncing listener drops a click that arrives before an earlier debounced
    // click has been released on the main thread. The flag behind this is shared, so a quick tap
    // on one of these views also blocks a tap on another.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // Every listener calls the same activity method, so the activity must tell the views
        // apart, for example by v.getId().
        target.onViewClicked(v);
      }
    });
    target.ivAds1 = Utils.findRequiredViewAsType(source, R.id.ivAds1, "field 'ivAds1'", ImageView.class);
    target.tvAds1 = Utils.findRequiredViewAsType(source, R.id.tvAds1, "field 'tvAds1'", TextView.class);
    view = Utils.findRequiredView(source, R.id.llAds1, "field 'llAds1' and method 'onViewClicked'");
    target.llAds1 = Utils.castView(view, R.id.llAds1, "field 'llAds1'", LinearLayout.class);
    llAds1View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.ivAds2 = Utils.findRequiredViewAsType(source, R.id.ivAds2, "field 'ivAds2'", ImageView.class);
    target.tvAds2 = Utils.findRequiredViewAsType(source, R.id.tvAds2, "field 'tvAds2'", TextView.class);
    view = Utils.findRequiredView(source, R.id.llAds2, "field 'llAds2' and method 'onViewClicked'");
    target.llAds2 = Utils.castView(view, R.id.llAds2, "field 'llAds2'", LinearLayout.class);
    llAds2View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.llHorizontal1 = Utils.findRequiredViewAsType(source, R.id.llHorizontal1, "field 'llHorizontal1'", LinearLayout.class);
    target.ivAds3 = Utils.findRequiredViewAsType(source, R.id.ivAds3, "field 'ivAds3'", ImageView.class);
    target.tvAds3 = Utils.findRequiredViewAsType(source, R.id.tvAds3, "field 'tvAds3'", TextView.class);
    view = Utils.findRequiredView(source, R.id.llAds3, "field 'llAds3' and method 'onViewClicked'");
    target.llAds3 = Utils.castView(view, R.id.llAds3, "field 'llAds3'", LinearLayout.class);
    llAds3View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.ivAds4 = Utils.findRequiredViewAsType(source, R.id.ivAds4, "field 'ivAds4'", ImageView.class);
    target.tvAds4 = Utils.findRequiredViewAsType(source, R.id.tvAds4, "field 'tvAds4'", TextView.class);
    view = Utils.findRequiredView(source, R.id.llAds4, "field 'llAds4' and method 'onViewClicked'");
    target.llAds4 = Utils.castView(view, R.id.llAds4, "field 'llAds4'", LinearLayout.class);
    llAds4View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.llHorizontal2 = Utils.findRequiredViewAsType(source, R.id.llHorizontal2, "field 'llHorizontal2'", LinearLayout.class);
    target.rlAdLayout = Utils.findRequiredViewAsType(source, R.id.rlAdLayout, "field 'rlAdLayout'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.ivRateApp, "field 'ivRateApp' and method 'onViewClicked'");
    target.ivRateApp = Utils.castView(view, R.id.ivRateApp, "field 'ivRateApp'", AppCompatImageView.class);
    ivRateAppView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.rlServerAdvertise = Utils.findRequiredViewAsType(source, R.id.rlServerAdvertise, "field 'rlServerAdvertise'", RelativeLayout.class);
    // This view and llOptimizeNow only get listeners and are not stored on the activity, which is
    // why their description strings mention only the method.
    view = Utils.findRequiredView(source, R.id.click_target, "method 'onViewClicked'");
    clickTargetView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.llOptimizeNow, "method 'onViewClicked'");
    optimizeNowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    StartActivity target = this.target;
    // The field is copied to a local before it is checked, so it can be nulled right away while
    // the local is still used to clear the activity's fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvtittle = null;
    target.rlToolBar = null;
    target.flNativeAd = null;
    target.tvStartButton = null;
    target.tvInfoText = null;
    target.tvBatteryGif = null;
    target.textView = null;
    target.addPrivacy = null;
    target.rlPolicy = null;
    target.ivAds1 = null;
    target.tvAds1 = null;
    target.llAds1 = null;
    target.ivAds2 = null;
    target.tvAds2 = null;
    target.llAds2 = null;
    target.llHorizontal1 = null;
    target.ivAds3 = null;
    target.tvAds3 = null;
    target.llAds3 = null;
    target.ivAds4 = null;
    target.tvAds4 = null;
    target.llAds4 = null;
    target.llHorizontal2 = null;
    target.rlAdLayout = null;
    target.ivRateApp = null;
    target.rlServerAdvertise = null;

    // The anonymous listeners hold the activity, so detaching them keeps views that outlive this
    // binding from keeping the activity reachable.
    rlPolicyView.setOnClickListener(null);
    rlPolicyView = null;
    llAds1View.setOnClickListener(null);
    llAds1View = null;
    llAds2View.setOnClickListener(null);
    llAds2View = null;
    llAds3View.setOnClickListener(null);
    llAds3View = null;
    llAds4View.setOnClickListener(null);
    llAds4View = null;
    ivRateAppView.setOnClickListener(null);
    ivRateAppView = null;
    clickTargetView.setOnClickListener(null);
    clickTargetView = null;
    optimizeNowView.setOnClickListener(null);
    optimizeNowView = null;
  }
}
