/*
 * Shows a full-screen, non-focusable overlay window listing the apps whose package names are
 * stored under StaticData.PACKAGES_TO_STOP, with the first one in a header row. onCreate builds a
 * deduplicated list, hands it to SelectedAppListAdapter and adds the overlay. 700 ms later
 * traverseLeft animates the first entry out once; later entries leave only when a broadcast
 * reaches the receiver, one per broadcast. Each animation hides adapter item 0 when it starts and
 * removes it when it ends. After every callback the service re-reads the adapter's items into
 * backgroundAppsModelList, so index 0 is the next app to animate.
 */
package com.lorsaria.maxbatteryoptimizer.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lorsaria.maxbatteryoptimizer.R;
import com.lorsaria.maxbatteryoptimizer.activities.OptimizeTimeActivity;
import com.lorsaria.maxbatteryoptimizer.adapters.SelectedAppListAdapter;
import com.lorsaria.maxbatteryoptimizer.datalayers.model.BackgroundAppsModel;
import com.lorsaria.maxbatteryoptimizer.datalayers.storage.AppPref;
import com.lorsaria.maxbatteryoptimizer.utils.StaticData;
import com.lorsaria.maxbatteryoptimizer.utils.logger.CustomLog;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Full-screen overlay that lists the selected apps and animates one out for each broadcast whose
 * action is StaticData.FORCE_STOP_ACTION. It stops itself when the list is already empty or when close
 * is tapped.
 */
public class ForceStopViewService extends Service {
    private static final String TAG = ForceStopViewService.class.getSimpleName();
    private WindowManager windowManager;
    private AppCompatImageView closeButton, appIcon, gifImage;
    private View mView;
    private RecyclerView recyclerViewSelectedApps;
    private SelectedAppListAdapter selectedAppListAdapter;
    private RelativeLayout rlForceStopItemMain;

    private WindowManager.LayoutParams layoutParams;
    /**
     * Entries still waiting to be animated out; after each animation callback it is replaced by
     * the adapter's current items, so index 0 is the next app.
     */
    private ArrayList<BackgroundAppsModel> backgroundAppsModelList = new ArrayList<>();
    private AppPref appPref;
    private TextView tvAppName;
    /**
     * One Animation instance shared by traverseLeft and the receiver; each use installs a new
     * listener, replacing the previous one.
     */
    private Animation animationLeftToRight;

    public ForceStopViewService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: binding yields no binder.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered before the views exist, but onReceive runs on the main thread, so it cannot
        // run before onCreate returns.
        registerReceiver(receiver, new IntentFilter(StaticData.FORCE_STOP_ACTION));
        mView = LayoutInflater.from(this).inflate(R.layout.view_force_stop, null);
        rlForceStopItemMain = mView.findViewById(R.id.rlForceStopItemMain);
        closeButton = mView.findViewById(R.id.ivCloseService);
        gifImage = mView.findViewById(R.id.ivForceStopGif);
        appIcon = mView.findViewById(R.id.ivAppIcon);
        tvAppName = mView.findViewById(R.id.tvAppName);
        recyclerViewSelectedApps = mView.findViewById(R.id.rvSelectedApps);
        appPref = AppPref.getInstance(getApplicationContext());
        // Glide decodes the boost drawable at 800 by 800 px before showing it in the gif view.
        Glide.with(this).load(R.drawable.boost).apply(new RequestOptions().override(800, 800)).into(gifImage);
        animationLeftToRight = AnimationUtils.loadAnimation(this, R.anim.kill_app_animation);
        int windowType;
        // API 26 and later only allow TYPE_APPLICATION_OVERLAY for app overlay windows; older
        // releases use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowType = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // Covers the whole screen; FLAG_NOT_FOCUSABLE keeps key input going to the window behind,
        // and TRANSLUCENT lets transparent parts of the layout show through.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // The stored value is a comma-separated list of package names. An empty value still splits
        // into one empty name, which becomes an entry labelled "???" with a null icon.
        // setupAdapter needs at least one entry. A package listed again is skipped.
        String[] packageNames = appPref.getValue(StaticData.PACKAGES_TO_STOP, "").split(",");
        // False only for a value made of commas alone, for example ",", which splits into zero
        // elements because split drops trailing empty strings.
        if (packageNames.length > 0) {
            for (int i = 0; i < packageNames.length; i++) {
                BackgroundAppsModel backgroundAppsModel = new BackgroundAppsModel(packageNames[i], getAppLabel(packageNames[i]), getAppIcon(packageNames[i]), true);
                // Checks the names before index i: for "a,b,a" the entry at i = 2 is dropped
                // because "a" is already in [a, b]. The label and icon lookups above still ran for
                // the duplicate.
                if (!Arrays.asList(packageNames).subList(0, i).contains(packageNames[i])) {
                    backgroundAppsModelList.add(backgroundAppsModel);
                }
            }
        } else {
            backgroundAppsModelList = new ArrayList<>();
        }
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Must run before traverseLeft so the adapter exists when the animation callbacks use it.
        setupAdapter();
        // A Handler created here posts to the main looper, so traverseLeft runs on the UI thread
        // 700 ms after creation, after addOverlayView below has attached the view.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                traverseLeft();
            }
        }, 700);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the static flag on OptimizeTimeActivity, then waits 300 ms before removing
                // the overlay and stopping, which leads on to onDestroy.
                OptimizeTimeActivity.stopRequested = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        removeOverlayView();
                        stopSelf();
                    }
                }, 300);

            }
        });
        // Attached last, once the list, adapter and click listener are in place.
        addOverlayView();
    }

    private void setupAdapter() {
        // The adapter receives this list; afterwards the service only reads the entries back
        // through getItems.
        selectedAppListAdapter = new SelectedAppListAdapter(backgroundAppsModelList, getBaseContext());
        recyclerViewSelectedApps.setItemAnimator(new DefaultItemAnimator());
        recyclerViewSelectedApps.setAdapter(selectedAppListAdapter);
        // The header shows the first entry's name and icon until traverseLeft hides the name.
        tvAppName.setText(backgroundAppsModelList.get(0).getAppName());
        appIcon.setImageDrawable(backgroundAppsModelList.get(0).getAppIcon());
    }

    private void traverseLeft() {
        CustomLog.logError(TAG, "traverse left method called");
        // Called once from onCreate and never reschedules itself. After the first app, further
        // entries leave only through the receiver. On an empty list it tears the overlay down
        // instead.
        if (backgroundAppsModelList.size() > 0) {
            appIcon.setImageDrawable(backgroundAppsModelList.get(0).getAppIcon());
            tvAppName.setVisibility(View.GONE);
            // Drops any animation still running on the header before starting it again.
            rlForceStopItemMain.clearAnimation();
            rlForceStopItemMain.startAnimation(animationLeftToRight);
            // The listener is attached after startAnimation, but the animation only begins on the
            // header's next frame, so onAnimationStart still reaches this listener.
            animationLeftToRight.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                    // Re-checked because the callback runs later and the list may have emptied.
                    // Item 0 is hidden in the list while the header shows the same app sliding
                    // out.
                    if (backgroundAppsModelList.size() > 0) {
                        selectedAppListAdapter.setItemVisible(0, false);
                        backgroundAppsModelList = selectedAppListAdapter.getItems();
                        rlForceStopItemMain.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Removes the animated entry from the adapter and hides the header; the next
                    // entry becomes index 0.
                    if (backgroundAppsModelList.size() > 0) {
                        selectedAppListAdapter.removeItem(backgroundAppsModelList.get(0));
                        backgroundAppsModelList = selectedAppListAdapter.getItems();
                        rlForceStopItemMain.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else {
            // Reached only when the list is empty at the time of the call.
            removeOverlayView();
            stopSelf();
        }


    }

    /**
     * Returns the installed app's label, or "???" when the package is not found, including for an
     * empty name. String.valueOf turns the CharSequence label into a String.
     */
    private String getAppLabel(String packageName) {
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return String.valueOf(applicationInfo != null ? getPackageManager().getApplicationLabel(applicationInfo) : "???");
    }

    /**
     * Returns null when the package is not installed; setImageDrawable(null) then shows no image.
     */
    private Drawable getAppIcon(String packageName) {
        Drawable appIcon = null;
        try {
            appIcon = getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appIcon;
    }

    // Animates out the first selected app each time a force stop broadcast arrives
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // With an empty list the broadcast is ignored and the service stays up until close is
            // tapped.
            if (backgroundAppsModelList.size() > 0) {
                CustomLog.logError(TAG, "force stop receiver called");

                appIcon.setImageDrawable(backgroundAppsModelList.get(0).getAppIcon());
                tvAppName.setVisibility(View.GONE);
                // Rewinds the shared Animation, which may still be running from traverseLeft or an
                // earlier broadcast, so it plays from its start.
                animationLeftToRight.reset();
                rlForceStopItemMain.clearAnimation();
                rlForceStopItemMain.startAnimation(animationLeftToRight);
                // Each broadcast installs a fresh listener, replacing the earlier one on the
                // shared Animation.
                animationLeftToRight.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                        if (backgroundAppsModelList.size() > 0) {
                            selectedAppListAdapter.setItemVisible(0, false);
                            backgroundAppsModelList = selectedAppListAdapter.getItems();
                            rlForceStopItemMain.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (backgroundAppsModelList.size() > 0) {
                            selectedAppListAdapter.removeItem(backgroundAppsModelList.get(0));
                            backgroundAppsModelList = selectedAppListAdapter.getItems();
                            rlForceStopItemMain.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }

        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: if the process is killed, the system does not recreate this service
        // unless it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(receiver);
        // The overlay may already be gone; removeOverlayView catches the exception removeView
        // throws for a view that is not attached.
        removeOverlayView();
        super.onDestroy();
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        // Only delegates to Service.bindService.
        return super.bindService(service, conn, flags);
    }

    private void addOverlayView() {
        try {
            // If adding fails, for example without the overlay permission, the exception is only
            // logged and the service keeps running with no visible window.
            windowManager.addView(mView, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeOverlayView() {
        try {
            windowManager.removeView(mView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
