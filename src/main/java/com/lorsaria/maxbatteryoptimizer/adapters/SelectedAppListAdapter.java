/*
 * Finds a SelectedAppListAdapter row's layout, icon and name by id in the given source view and
 * stores them on its ViewHolder. Each lookup fails with an exception if the id is missing or the
 * view has another type. unbind() nulls the three fields, and a second unbind() call throws
 * IllegalStateException.
 */
package com.lorsaria.maxbatteryoptimizer.adapters;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lorsaria.maxbatteryoptimizer.R;
import com.lorsaria.maxbatteryoptimizer.datalayers.model.BackgroundAppsModel;

import java.util.ArrayList;

/**
 * Shows BackgroundAppsModel items as item_force_stop_apps rows with name and icon. A row's main
 * layout is made INVISIBLE when its model's visible flag is false. setItemVisible and removeItem
 * change the list the caller passed in and then redraw every row.
 */
public class SelectedAppListAdapter extends RecyclerView.Adapter {
  private Context context;
  /**
   * The empty list from the initializer is replaced by the constructor argument.
   */
  private ArrayList<BackgroundAppsModel> items = new ArrayList<>();

  public SelectedAppListAdapter(ArrayList<BackgroundAppsModel> items, Context context) {
    this.items = items;
    this.context = context;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return newViewHolder(parent, viewType);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindViewHolder((ViewHolder) holder, position);
  }

  public ViewHolder newViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.item_force_stop_apps, parent, false);
    return new ViewHolder(view);
  }

  public void bindViewHolder(ViewHolder holder, int position) {
    // A row whose position falls outside the list keeps whatever it showed before instead of
    // throwing.
    if (items != null && position >= 0 && position < items.size()) {
      holder.app = items.get(position);
      holder.tvAppName.setText(holder.app.getAppName());
      holder.ivAppIcon.setImageDrawable(holder.app.getAppIcon());

      if (holder.app.isVisible()) {
        holder.rlForceStopItemMain.setVisibility(View.VISIBLE);
      } else {
        // INVISIBLE keeps the row's space, so hiding an item does not shift the rows below it.
        holder.rlForceStopItemMain.setVisibility(View.INVISIBLE);
      }
    }
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  public void setItemVisible(int pos, boolean isVisible) {
    // pos must be a valid index, or get throws IndexOutOfBoundsException.
    items.get(pos).setVisible(isVisible);
    notifyDataSetChanged();
  }

  public void removeItem(BackgroundAppsModel model) {
    // The item is removed by equals. If it is absent, the list stays the same but every row is
    // still redrawn.
    items.remove(model);
    notifyDataSetChanged();
  }

  public ArrayList<BackgroundAppsModel> getItems() {
    // This returns the live list, not a copy.
    return items;
  }

  public class ViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.ivAppIcon)
    AppCompatImageView ivAppIcon;
    @BindView(R.id.tvAppName)
    TextView tvAppName;
    @BindView(R.id.rlForceStopItemMain)
    RelativeLayout rlForceStopItemMain;
    private BackgroundAppsModel app;

    public ViewHolder(View view) {
      super(view);
      ButterKnife.bind(this, view);
    }
  }
}
