/*
 * Connects OptimizeTimeActivity's fields to its layout. Three views, ivBack, btnMode and
 * ivOptimizeVector, are bound as fields and also get a listener that forwards clicks to the
 * target's onViewClicked. Those three are also stored privately so unbind can detach the
 * listeners. The recycler view, success message views and ad container are only looked up and
 * cast. unbind may run once, and it nulls every target field it set.
 */
package com.lorsaria.maxbatteryoptimizer.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lorsaria.maxbatteryoptimizer.R;
import com.lorsaria.maxbatteryoptimizer.utils.view.CustomRecyclerView;

public class OptimizeTimeActivity_ViewBinding implements Unbinder {
  private OptimizeTimeActivity target;

  private View ivBackView;
  private View btnModeView;
  private View ivOptimizeVectorView;

  @UiThread
  public OptimizeTimeActivity_ViewBinding(OptimizeTimeActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.ivBack, "field 'ivBack' and method 'onViewClicked'");
    target.ivBack = Utils.castView(view, R.id.ivBack, "field 'ivBack'", AppCompatImageView.class);
    ivBackView = view;
    // The debouncing listener ignores repeat taps that arrive before the previous click has been
    // handled, so one quick double tap runs onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnMode, "field 'btnMode' and method 'onViewClicked'");
    target.btnMode = Utils.castView(view, R.id.btnMode, "field 'btnMode'", Button.class);
    btnModeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // ivOptimizeGif is bound without a click handler, while the ivOptimizeVector view bound next
    // does get one, so only that image reacts to taps.
    target.ivOptimizeGif = Utils.findRequiredViewAsType(source, R.id.ivOptimizeGif, "field 'ivOptimizeGif'", AppCompatImageView.class);
    view = Utils.findRequiredView(source, R.id.ivOptimizeVector, "field 'ivOptimizeVector' and method 'onViewClicked'");
    target.ivOptimizeVector = Utils.castView(view, R.id.ivOptimizeVector, "field 'ivOptimizeVector'", AppCompatImageView.class);
    ivOptimizeVectorView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // rvBackgroundApps is cast to the app's CustomRecyclerView type, so the layout must use that
    // class for this id or the cast throws.
    target.rvBackgroundApps = Utils.findRequiredViewAsType(source, R.id.rvBackgroundApps, "field 'rvBackgroundApps'", CustomRecyclerView.class);
    target.rlSuccessMessage = Utils.findRequiredViewAsType(source, R.id.rlSuccessMessage, "field 'rlSuccessMessage'", RelativeLayout.class);
    target.tvOptimizeSuccessMessage = Utils.findRequiredViewAsType(source, R.id.tvOptimizeSuccessMessage, "field 'tvOptimizeSuccessMessage'", TextView.class);
    target.tvSuccessWarning = Utils.findRequiredViewAsType(source, R.id.tvSuccessWarning, "field 'tvSuccessWarning'", TextView.class);
    target.rlAds = Utils.findRequiredViewAsType(source, R.id.rlAds, "field 'rlAds'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    OptimizeTimeActivity target = this.target;
    // A repeated unbind throws here, before the listener removal below, which would otherwise run
    // on views already set to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivBack = null;
    target.btnMode = null;
    target.ivOptimizeGif = null;
    target.ivOptimizeVector = null;
    target.rvBackgroundApps = null;
    target.rlSuccessMessage = null;
    target.tvOptimizeSuccessMessage = null;
    target.tvSuccessWarning = null;
    target.rlAds = null;

    // Detaching listeners lets the views stop referencing this binding and, through it, the
    // activity.
    ivBackView.setOnClickListener(null);
    ivBackView = null;
    btnModeView.setOnClickListener(null);
    btnModeView = null;
    ivOptimizeVectorView.setOnClickListener(null);
    ivOptimizeVectorView = null;
  }
}
