/*
 * Shows a full-screen overlay listing the apps stored under StaticData.PACKAGES_TO_STOP and
 * animates them out one after another with no outside input. onCreate loads the deduplicated list
 * into SelectedAppListAdapter and adds the window. 700 ms later traverseLeft animates the first
 * entry out. Each animation's end removes that entry and calls traverseLeft again, draining the
 * list one app per animation. When the list is empty, or close is tapped, removeOverlayView posts
 * KillCompleteEvent on the default EventBus and detaches the window, and the service stops itself.
 */
package com.lorsaria.maxbatteryoptimizer.services;

import android.app.Service;
import android.content.Intent;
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
import com.lorsaria.maxbatteryoptimizer.R;
import com.lorsaria.maxbatteryoptimizer.activities.OptimizeTimeActivity;
import com.lorsaria.maxbatteryoptimizer.adapters.SelectedAppListAdapter;
import com.lorsaria.maxbatteryoptimizer.datalayers.model.BackgroundAppsModel;
import com.lorsaria.maxbatteryoptimizer.datalayers.model.KillCompleteEvent;
import com.lorsaria.maxbatteryoptimizer.datalayers.storage.AppPref;
import com.lorsaria.maxbatteryoptimizer.utils.StaticData;
import com.lorsaria.maxbatteryoptimizer.utils.logger.CustomLog;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

public class KillBackgroundAppsViewService extends Service {
    private static final String TAG = KillBackgroundAppsViewService.class.getSimpleName();
    private WindowManager windowManager;
    private AppCompatImageView closeButton, appIcon, gifImage;
    private View rootView;
    private RecyclerView recyclerViewSelectedApps;
    private SelectedAppListAdapter selectedAppListAdapter;
    private RelativeLayout itemMain;

    private WindowManager.LayoutParams layoutParams;
    /**
     * Entries still to animate; replaced by the adapter's items after every callback, so index 0
     * is the next app.
     */
    private ArrayList<BackgroundAppsModel> backgroundAppsModelList = new ArrayList<>();
    private AppPref appPref;
    private TextView tvAppName;
    /**
     * A single Animation reused for every app; each traverseLeft call attaches a new listener.
     */
    private Animation animationLeftToRight;

    public KillBackgroundAppsViewService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        rootView = LayoutInflater.from(this).inflate(R.layout.view_force_stop, null);
        itemMain = rootView.findViewById(R.id.rlForceStopItemMain);
        closeButton = rootView.findViewById(R.id.ivCloseService);
        gifImage = rootView.findViewById(R.id.ivForceStopGif);
        appIcon = rootView.findViewById(R.id.ivAppIcon);
        tvAppName = rootView.findViewById(R.id.tvAppName);
        recyclerViewSelectedApps = rootView.findViewById(R.id.rvSelectedApps);
        appPref = AppPref.getInstance(getApplicationContext());
        // Loaded at its natural size, with no size override.
        Glide.with(this).load(R.drawable.boost).into(gifImage);
        animationLeftToRight = AnimationUtils.loadAnimation(this, R.anim.kill_app_animation);
        int windowType;
        // API 26 and later require TYPE_APPLICATION_OVERLAY for overlay windows; earlier releases
        // use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowType = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // Full-screen and non-focusable, so key events go to the window behind; translucent, so
        // transparent areas show through.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // The stored value is a comma-separated list of package names. An empty value still splits
        // into one empty name, giving an entry labelled "???" with a null icon. setupAdapter needs
        // at least one entry. A package listed again is skipped.
        String[] packageNames = appPref.getValue(StaticData.PACKAGES_TO_STOP, "").split(",");
        CustomLog.logError("packageNames.length", packageNames.length + "");
        // False only when the value is made of commas alone, for example ",", since split drops
        // trailing empty strings.
        if (packageNames.length > 0) {

            for (int i = 0; i < packageNames.length; i++) {
                BackgroundAppsModel backgroundAppsModel = new BackgroundAppsModel(packageNames[i], getAppLabel(packageNames[i]), getAppIcon(packageNames[i]), true);
                // Compares against earlier names: for "a,b,a" the third name is found in [a, b]
                // and skipped, though its label and icon were already looked up.
                if (!Arrays.asList(packageNames).subList(0, i).contains(packageNames[i])) {
                    backgroundAppsModelList.add(backgroundAppsModel);
                }
            }
        } else {
            backgroundAppsModelList = new ArrayList<>();
        }
        CustomLog.logError("initial lst size", backgroundAppsModelList.size() + "");
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        setupAdapter();
        // Posts to the main looper, so the first animation starts on the UI thread 700 ms later,
        // after addOverlayView has attached the view.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                traverseLeft();
            }
        }, 700);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the static flag on OptimizeTimeActivity. After 300 ms it posts
                // KillCompleteEvent, removes the window and stops.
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
        // Added last, so the adapter and click listener already exist.
        addOverlayView();
    }

    private void setupAdapter() {
        // The adapter gets this list; later the service reads it back only through getItems.
        selectedAppListAdapter = new SelectedAppListAdapter(backgroundAppsModelList, getBaseContext());
        recyclerViewSelectedApps.setItemAnimator(new DefaultItemAnimator());
        recyclerViewSelectedApps.setAdapter(selectedAppListAdapter);
        // Only the icon is preset here; the name text is hidden once traverseLeft starts.
        appIcon.setImageDrawable(backgroundAppsModelList.get(0).getAppIcon());
    }

    // Animates out the first app, then repeats until the list is empty
    private void traverseLeft() {
        CustomLog.logError(TAG, "traverse left method called");
        CustomLog.logError(TAG, "size: " + backgroundAppsModelList.size());
        // Each call either animates the current first entry or, when none remain, ends the
        // service.
        if (backgroundAppsModelList.size() > 0) {
            appIcon.setImageDrawable(backgroundAppsModelList.get(0).getAppIcon());
            tvAppName.setVisibility(View.GONE);
            itemMain.clearAnimation();
            // The listener set just after this still gets onAnimationStart, since the animation
            // begins on the view's next frame.
            itemMain.startAnimation(animationLeftToRight);
            animationLeftToRight.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                    // Item 0 is hidden in the list while the header shows that app sliding out.
                    if (backgroundAppsModelList.size() > 0) {
                        selectedAppListAdapter.setItemVisible(0, false);
                        backgroundAppsModelList = selectedAppListAdapter.getItems();
                        itemMain.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (backgroundAppsModelList.size() > 0) {
                        // Removing the finished entry shifts the next app to index 0.
                        selectedAppListAdapter.removeItem(backgroundAppsModelList.get(0));
                        backgroundAppsModelList = selectedAppListAdapter.getItems();
                        itemMain.setVisibility(View.GONE);

                    }


                    // Chained through the animation callback rather than a growing call stack:
                    // each call returns after starting an animation, and the next begins only when
                    // this one ends. With 3 apps there are three animations, then a fourth call
                    // finds the list empty.
                    traverseLeft();

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else {
            CustomLog.logError(TAG, "" + backgroundAppsModelList.size());
            // Posts KillCompleteEvent and removes the window; stopSelf then leads to onDestroy.
            removeOverlayView();
            stopSelf();
        }


    }

    /**
     * Label of the installed app, or "???" when the package is not found; an empty name also gives
     * "???".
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
     * Returns null when the package is not found; the header then shows no icon.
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


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: after the process is killed, the system does not restart this service
        // without a new start request.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Also reached after traverseLeft or close has already removed the overlay; removeView then
        // clears its parent, so KillCompleteEvent is not posted a second time.
        if (rootView.getParent() != null)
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
            // A failed add, for example without the overlay permission, is only logged;
            // traverseLeft still runs and later stops the service.
            windowManager.addView(rootView, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeOverlayView() {
        // KillCompleteEvent(true) is posted before removeView and whatever the outcome of that
        // call.
        EventBus.getDefault().post(new KillCompleteEvent(true));
        try {
            windowManager.removeView(rootView);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
