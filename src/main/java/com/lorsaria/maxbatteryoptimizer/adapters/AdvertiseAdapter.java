/*
 * Abstract RecyclerView adapter that shows AdsOfThisCategory entries, one item_add_view row each,
 * with the entry's logo and name. A tap on a row's download button is passed to the subclass
 * through onAdClicked together with the row's position. Subclasses implement only onAdClicked.
 * setAds replaces the list and redraws every row.
 */
package com.lorsaria.maxbatteryoptimizer.adapters;

import android.app.Activity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorsaria.maxbatteryoptimizer.R;
import com.lorsaria.maxbatteryoptimizer.datalayers.model.AdsOfThisCategory;
import com.lorsaria.maxbatteryoptimizer.utils.FileUtils;

import java.util.List;

public abstract class AdvertiseAdapter extends RecyclerView.Adapter {

    protected Activity activity;
    /**
     * The list is held by reference and is not copied, so a change the caller makes to it shows up
     * on the next bind.
     */
    List<AdsOfThisCategory> ads ;


    public AdvertiseAdapter(Activity activity, List<AdsOfThisCategory> ads) {
        this.activity = activity;
        this.ads = ads;


    }

    /**
     * position is the value captured when the row was last bound.
     */
    public abstract void onAdClicked(int position, AdsOfThisCategory ad);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because newViewHolder is the only source of holders and always builds a
        // MyViewHolder.
        bindViewHolder((MyViewHolder) holder, position);
    }

    public MyViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_add_view, parent, false);
        return new MyViewHolder(view);
    }

    public void bindViewHolder(MyViewHolder holder, int position) {
        AdsOfThisCategory ad = ads.get(position);
        // The icon and name views are passed to FileUtils together with the entry's logo and app
        // name.
        FileUtils.setTextAndLoadImage(holder.icon,ad.getAppLogo(),ad.getAppName(),holder.appName,activity);
        // Each bind replaces the button's listener, so a recycled row reports the entry it
        // currently shows.
        holder.downloadButton.setOnClickListener((v) -> {
            onAdClicked(position, ad);
        });

    }

    @Override
    public int getItemCount() {
        return ads.size();
    }

    public void setAds(List<AdsOfThisCategory> ads){
        this.ads = ads;
        // notifyDataSetChanged makes RecyclerView rebind every visible row against the new list.
        notifyDataSetChanged();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        AppCompatImageView icon;
        AppCompatTextView appName;
        AppCompatTextView downloadButton;

        public MyViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.ivAdvAppIcon);
            appName = view.findViewById(R.id.tvAdvAppName);
            downloadButton = view.findViewById(R.id.tvBtnDownLoad);

        }
    }

}
