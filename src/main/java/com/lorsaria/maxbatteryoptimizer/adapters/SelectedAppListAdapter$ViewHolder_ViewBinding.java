package com.lorsaria.maxbatteryoptimizer.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lorsaria.maxbatteryoptimizer.R;

public class SelectedAppListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SelectedAppListAdapter.ViewHolder target;

  @UiThread
  public SelectedAppListAdapter$ViewHolder_ViewBinding(SelectedAppListAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.rlForceStopItemMain = Utils.findRequiredViewAsType(source, R.id.rlForceStopItemMain, "field 'rlForceStopItemMain'", RelativeLayout.class);
    target.ivAppIcon = Utils.findRequiredViewAsType(source, R.id.ivAppIcon, "field 'ivAppIcon'", AppCompatImageView.class);
    target.tvAppName = Utils.findRequiredViewAsType(source, R.id.tvAppName, "field 'tvAppName'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SelectedAppListAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling the target before clearing the fields is what makes a repeated unbind() reach the
    // guard and throw.
    this.target = null;

    target.rlForceStopItemMain = null;
    target.ivAppIcon = null;
    target.tvAppName = null;
  }
}
