/*
 * Finds a BackgroundAppsAdapter row's icon, name and checkbox by id in the given source view and
 * stores them on its ViewHolder. Each lookup fails with an exception if the id is missing or the
 * view has another type. unbind() nulls the fields, and a second unbind() call throws
 * IllegalStateException.
 */
package com.lorsaria.maxbatteryoptimizer.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lorsaria.maxbatteryoptimizer.R;

public class BackgroundAppsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private BackgroundAppsAdapter.ViewHolder target;

  @UiThread
  public BackgroundAppsAdapter$ViewHolder_ViewBinding(BackgroundAppsAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.ivAppIcon = Utils.findRequiredViewAsType(source, R.id.ivAppIcon, "field 'ivAppIcon'", AppCompatImageView.class);
    target.tvAppName = Utils.findRequiredViewAsType(source, R.id.tvAppName, "field 'tvAppName'", TextView.class);
    target.cbAppSelect = Utils.findRequiredViewAsType(source, R.id.cbAppSelect, "field 'cbAppSelect'", AppCompatCheckBox.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BackgroundAppsAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared first, so any later unbind() call hits the guard above.
    this.target = null;

    target.ivAppIcon = null;
    target.tvAppName = null;
    target.cbAppSelect = null;
  }
}
