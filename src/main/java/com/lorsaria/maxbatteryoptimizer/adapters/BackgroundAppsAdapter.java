/*
 * Lists BackgroundAppsModel entries, showing each app's icon, name and a selection checkbox. On
 * every bind the adapter reads the stored boost mode from AppPref. Only when it equals the
 * "custom" string are the checkbox shown and taps on the row or checkbox passed to ClickCallback.
 * A click does not change selection here; the caller can flip a model with toggleSelection. The
 * list is held by reference, so clear() also empties the caller's list.
 */
package com.lorsaria.maxbatteryoptimizer.adapters;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lorsaria.maxbatteryoptimizer.R;
import com.lorsaria.maxbatteryoptimizer.datalayers.model.BackgroundAppsModel;
import com.lorsaria.maxbatteryoptimizer.datalayers.storage.AppPref;
import com.lorsaria.maxbatteryoptimizer.utils.StaticData;

import java.util.ArrayList;
import java.util.List;

public class BackgroundAppsAdapter extends RecyclerView.Adapter {
  private List<BackgroundAppsModel> apps;
  private Context context;
  private ClickCallback clickCallback;

  public BackgroundAppsAdapter(Context context, List<BackgroundAppsModel> apps,
      ClickCallback clickCallback) {
    this.apps = new ArrayList<>();
    this.context = context;
    this.apps = apps;
    this.clickCallback = clickCallback;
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
        .inflate(R.layout.item_background_apps, parent, false);
    return new ViewHolder(view);
  }

  public void bindViewHolder(ViewHolder holder, int position) {
    // The model is stored on the holder so the listeners below read the item this row currently
    // shows.
    holder.app = apps.get(position);
    final int pos = position;
    // The listener left from a recycled row is removed before the new item's state is set.
    holder.cbAppSelect.setOnCheckedChangeListener(null);
    // No listener is attached at this point, so setting the state here does not call clickCallback
    // for the item this row showed before.
    holder.cbAppSelect.setChecked(holder.app.isSelected());
    holder.tvAppName.setText(holder.app.getAppName());

    // When no mode is stored, the default two_x is used, so the comparison fails and the else
    // branch hides the checkbox.
    if (context.getString(R.string.custom).equals(AppPref.getInstance(context)
        .getValue(StaticData.SELECTED_BOOST_MODE, context.getString(R.string.two_x)))) {
      holder.cbAppSelect.setVisibility(View.VISIBLE);
      // A click on the checkbox still toggles it, and that change reaches the callback through the
      // checked-change listener below.
      holder.cbAppSelect.setOnClickListener(null);
      holder.rootView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // pos is the position captured at bind time, and the row's checkbox is not toggled here.
          clickCallback.onItemClick(pos, holder.app);
        }
      });

      holder.cbAppSelect.setOnCheckedChangeListener(
          new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
              // Tapping the row and changing the checkbox call the same callback with the same
              // position and model.
              clickCallback.onItemClick(pos, holder.app);
            }
          });
    }else {
      // In this branch the checkbox is hidden and the row's click listener is removed.
      holder.cbAppSelect.setVisibility(View.GONE);
      holder.rootView.setOnClickListener(null);
    }

    // Glide ties the load to the adapter's context and fills the icon view asynchronously.
    Glide.with(context).load(holder.app.getAppIcon()).apply(new RequestOptions())
        .into(holder.ivAppIcon);
  }

  @Override
  public int getItemCount() {
    return apps.size();
  }

  public void setApps(List<BackgroundAppsModel> apps) {
    this.apps = apps;
    notifyDataSetChanged();
  }

  public void toggleSelection(BackgroundAppsModel model) {
    // This only flips the flag and does not notify, so the row keeps showing the old state until
    // it is rebound.
    model.setSelected(!model.isSelected());
  }

  public void clear() {
    // This empties the same list instance that was passed in or set through setApps.
    apps.clear();
    notifyDataSetChanged();
  }

  public List<BackgroundAppsModel> getApps() {
    return apps;
  }

  public class ViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.ivAppIcon)
    AppCompatImageView ivAppIcon;
    @BindView(R.id.tvAppName)
    TextView tvAppName;
    @BindView(R.id.cbAppSelect)
    AppCompatCheckBox cbAppSelect;
    private BackgroundAppsModel app;
    /**
     * The row's root is kept so the bind step can set or remove a click listener on the whole row.
     */
    private final View rootView;

    public ViewHolder(View rootView) {
      super(rootView);
      this.rootView = rootView;
      // ButterKnife fills the @BindView fields by id, and a missing id fails here.
      ButterKnife.bind(this, rootView);
    }
  }

  public interface ClickCallback {
    void onItemClick(int pos, BackgroundAppsModel model);
  }
}
