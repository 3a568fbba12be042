/*
 * Lists user-installed apps that appear to be running, then, on a tap, applies a battery mode by
 * rewriting system settings and killing or force-stopping those apps, and finally shows a score.
 * init chooses between an "already optimized" screen (same mode run within thirty minutes) and the
 * working screen, which loads packages, fills the adapter and registers the force-stop receiver.
 * Tapping the vector image runs permission checks, applyModeSettings and then OptimizeTask, whose
 * onPostExecute either shows the result or calls prepareForceStop. Force stop walks
 * selectedPackages one at a time: each FORCE_STOP_ACTION broadcast schedules the next details
 * screen until the list ends or stopRequested is set. optimizeScore adds up across these steps and
 * showOptimizeResult prints it.
 */
package com.lorsaria.maxbatteryoptimizer.activities;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.lorsaria.maxbatteryoptimizer.R;
import com.lorsaria.maxbatteryoptimizer.adapters.BackgroundAppsAdapter;
import com.lorsaria.maxbatteryoptimizer.datalayers.model.BackgroundAppsModel;
import com.lorsaria.maxbatteryoptimizer.datalayers.model.KillCompleteEvent;
import com.lorsaria.maxbatteryoptimizer.datalayers.storage.AppPref;
import com.lorsaria.maxbatteryoptimizer.interfaces.Complete;
import com.lorsaria.maxbatteryoptimizer.services.ForceStopService;
import com.lorsaria.maxbatteryoptimizer.services.ForceStopViewService;
import com.lorsaria.maxbatteryoptimizer.services.KillBackgroundAppsViewService;
import com.lorsaria.maxbatteryoptimizer.utils.AdUtils;
import com.lorsaria.maxbatteryoptimizer.utils.HomeWatcher;
import com.lorsaria.maxbatteryoptimizer.utils.PopUtils;
import com.lorsaria.maxbatteryoptimizer.utils.StaticData;
import com.lorsaria.maxbatteryoptimizer.utils.StaticUtils;
import com.lorsaria.maxbatteryoptimizer.utils.logger.CustomLog;
import com.lorsaria.maxbatteryoptimizer.utils.view.CustomRecyclerView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements three callbacks. Preference changes refresh the mode label, adapter row clicks toggle
 * selection, and Complete reloads the ads.
 */
public class OptimizeTimeActivity extends BaseActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        BackgroundAppsAdapter.ClickCallback, Complete {

    /**
     * Static, so other classes can read or reset it. It is set to true when the user leaves
     * through home, recents or back, and the receiver checks it before scheduling another force
     * stop. init, onResume and onForceStopDone put it back to false.
     */
    public static volatile boolean stopRequested = false;
    /**
     * Static counter that init resets to 0 each time the working screen is built. This class only
     * resets it.
     */
    public static int optimizedCount = 0;
    @BindView(R.id.ivOptimizeGif)
    AppCompatImageView ivOptimizeGif;
    @BindView(R.id.rvBackgroundApps)
    CustomRecyclerView rvBackgroundApps;
    @BindView(R.id.btnMode)
    Button btnMode;
    @BindView(R.id.rlSuccessMessage)
    RelativeLayout rlSuccessMessage;
    @BindView(R.id.tvOptimizeSuccessMessage)
    TextView tvOptimizeSuccessMessage;
    @BindView(R.id.tvSuccessWarning)
    TextView tvSuccessWarning;
    @BindView(R.id.ivOptimizeVector)
    AppCompatImageView ivOptimizeVector;
    @BindView(R.id.ivBack)
    AppCompatImageView ivBack;
    @BindView(R.id.rlAds)
    RelativeLayout rlAds;
    private BackgroundAppsAdapter backgroundAppsAdapter;
    private EventBus eventBus;
    /**
     * Mode strings compared against "2x", "3x", "5x" and "Custom" in the switches below.
     * optimizeMode is the selected mode from preferences, and lastOptimizeMode is the mode that
     * saveOptimizeRecord stored last.
     */
    private String optimizeMode, lastOptimizeMode;
    private WifiManager wifiManager;
    private BluetoothAdapter bluetoothAdapter;
    private LocationManager locationManager;
    private ConnectivityManager connectivityManager;
    private AppPref appPref;
    private SharedPreferences sharedPreferences;
    private final String tag = OptimizeTimeActivity.class.getSimpleName();
    private HomeWatcher homeWatcher;
    /**
     * Milliseconds since the epoch, read by loadLastOptimizeTime. If the mode matches no case, the
     * previous value is kept, so 0 remains until some mode is found.
     */
    private long lastOptimizeTime;
    /**
     * forceStopPending is true from the start of a force-stop sequence until the receiver sees its
     * end. writeSettingsRequested tells the next onResume to check the write-settings permission
     * again.
     */
    private boolean forceStopPending = false, writeSettingsRequested = false;
    /**
     * Position in selectedPackages of the next package to open. forceStopNextApp reads it and then
     * increments it, so once the last package is opened it equals selectedPackages.size().
     */
    private int forceStopIndex = 0;
    /**
     * Defaults to true. readIntentExtras overrides it only when the intent carries the extra.
     */
    boolean useUsageStats = true;
    /**
     * Points added by applyModeSettings and OptimizeTask. They are reset to 0 on each optimize
     * tap, on a mode change and in onDestroy.
     */
    int optimizeScore = 0;
    /**
     * Replaced by the adapter's own list after each load or clear, so selection state read later
     * comes from the adapter.
     */
    List<BackgroundAppsModel> backgroundApps = new ArrayList<>();
    /**
     * Packages without FLAG_SYSTEM, filled once by loadUserPackages. Every loadBackgroundApps
     * branch filters against it.
     */
    List<String> userPackages = new ArrayList<>();
    /**
     * Packages to kill or force-stop, rebuilt by prepareForceStop or OptimizeTask.onPreExecute
     * before each run.
     */
    List<String> selectedPackages = new ArrayList<>();

    BroadcastReceiver forceStopReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // While packages remain and no stop is requested, each broadcast posts the next
            // details screen 500 ms later. Otherwise the sequence ends and onForceStopDone runs.
            // Example with three selected packages: the first was opened directly (index 1), the
            // first two broadcasts open packages two and three (index 3), and the third broadcast
            // finds 3 equal to the size and finishes.
            if (forceStopIndex != selectedPackages.size() && !stopRequested)
                if (!stopRequested)
                    handler.postDelayed(nextAppRunnable, 500);
                else
                    handler.removeCallbacks(nextAppRunnable);
            else {
                forceStopPending = false;
                onForceStopDone();
            }
        }

    };

    /**
     * Created during field initialisation, so it runs on the looper of the thread that builds the
     * activity. nextAppRunnable is posted on it and removed from it.
     */
    Handler handler = new Handler();
    Runnable nextAppRunnable = new Runnable() {
        @Override
        public void run() {
            forceStopNextApp();
        }
    };

    /**
     * Layout resource that this activity returns to BaseActivity.
     */
    @Override
    protected Integer getLayoutId() {
        return R.layout.activity_optimize_time;
    }

    /**
     * Returns this activity as the Complete callback, so its onComplete reloads the banner and
     * interstitial ads.
     */
    @Override
    protected Complete getCompleteCallback() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every view and preference set-up below happens in init, right after the base class has
        // run its onCreate.
        init();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // eventBus is assigned in init, which runs in onCreate before onStart, so it is set here.
        // The isRegistered check stops a second registration when the activity restarts, which
        // EventBus would reject. Unregistering happens only in onDestroy.
        if (eventBus != null && !eventBus.isRegistered(this))
        {
            eventBus.register(this);
        }
    }

    private void init() {
        context = this;
        appPref = AppPref.getInstance(context);
        sharedPreferences = AppPref.getMySharedPreference(this);
        // The list is shown first. The already-optimized branch below hides it again.
        rvBackgroundApps.setVisibility(View.VISIBLE);
        rvBackgroundApps.setHasFixedSize(false);
        eventBus = EventBus.getDefault();

        /* Check extras to load usage stats */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            readIntentExtras();
        // If no mode has been chosen yet, the two_x string resource is used.
        optimizeMode = appPref.getValue(StaticData.SELECTED_BOOST_MODE, getString(R.string.two_x));

        /* Check if already optimized */
        lastOptimizeMode = appPref.getValue(StaticData.LAST_OPTIMIZE_MODE, "");
        // The selected mode, not the last one, picks which stored time is loaded, so each mode has
        // its own thirty-minute window.
        loadLastOptimizeTime(optimizeMode);
        // Already optimized means the selected mode is the last optimized mode and it ran less
        // than 1000 * 60 * 30 ms (thirty minutes) ago. lastOptimizeTime stays 0 when no time is
        // stored for the mode, and then this branch is skipped.
        if (lastOptimizeTime != 0 && !TextUtils.isEmpty(lastOptimizeMode) &&
                optimizeMode.equals(lastOptimizeMode)
                        && lastOptimizeTime + (1000 * 60 * 30) > System.currentTimeMillis()) {

            // Already-optimized screen. This branch skips the adapter, receiver, preference
            // listener, home watcher and ads, so backgroundAppsAdapter stays null and no optimize
            // run can start from this screen.
            btnMode.setVisibility(View.INVISIBLE);
            ivOptimizeGif.setVisibility(View.INVISIBLE);
            ivOptimizeVector.setVisibility(View.VISIBLE);
            ivOptimizeVector.setClickable(false);
            rvBackgroundApps.setVisibility(View.GONE);
            rlSuccessMessage.setVisibility(View.VISIBLE);

            tvSuccessWarning.setVisibility(View.GONE);
            // The message is formatted with the stored last mode string.
            tvOptimizeSuccessMessage.setText(
                    getString(R.string.error_already_optimized, appPref.getValue(StaticData.LAST_OPTIMIZE_MODE, "")));

        } else {

            // Working screen. The ads and the preference listener are set up only on this path.
            btnMode.setVisibility(View.VISIBLE);
            AdUtils.loadBannerAd(rlAds, context);
            AdUtils.initInterstitialAd(context);
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            setupHomeWatcher();

            // Resets the static state, which a previous instance may have left set, because static
            // fields outlive the activity.
            stopRequested = false;
            optimizedCount = 0;

            // Order matters. loadUserPackages must fill userPackages before loadBackgroundApps
            // filters on it. setupRecyclerView must create backgroundAppsAdapter before
            // loadBackgroundApps calls setApps on it.
            updateLocale();
            loadUserPackages();
            setupRecyclerView();
            loadBackgroundApps();
            final Animation zoomInAnimation = AnimationUtils.loadAnimation(context, R.anim.zoom_in);

            /* Register force stop receiver */
            registerReceiver(forceStopReceiver, new IntentFilter(StaticData.FORCE_STOP_ACTION));
            // Builds the button label from the mode, a space string and the mode word, for example
            // "3x" followed by the space and the mode string.
            btnMode.setText(optimizeMode.concat(getString(R.string.space)).concat(getString(R.string.mode)));
            ivOptimizeGif.setVisibility(View.VISIBLE);
            // Glide loads the animated drawable into the view, and the zoom-in animation then
            // plays on it.
            Glide.with(context).load(R.drawable.alien).into(ivOptimizeGif);
            ivOptimizeGif.startAnimation(zoomInAnimation);
        }
    }

    /**
     * Picks the stored time that matches the given mode string. The parameter is named
     * lastOptimizeMode, but both callers pass the selected mode. An unknown string leaves
     * lastOptimizeTime as it was.
     */
    private void loadLastOptimizeTime(String lastOptimizeMode) {
        switch (lastOptimizeMode) {
            case "2x":
                lastOptimizeTime = appPref.getValue(StaticData.LAST_OPTIMIZE_TIME_2X, 0L);
                break;

            case "3x":
                lastOptimizeTime = appPref.getValue(StaticData.LAST_OPTIMIZE_TIME_3X, 0L);
                break;

            case "5x":
                lastOptimizeTime = appPref.getValue(StaticData.LAST_OPTIMIZE_TIME_5X, 0L);
                break;

            case "Custom":
                lastOptimizeTime = appPref.getValue(StaticData.LAST_OPTIMIZE_TIME_CUSTOM, 0L);
                break;
        }
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // The false default of getBooleanExtra applies only when the extra exists but cannot be
        // read as a boolean. Without the extra, the field keeps true.
        if (intent.hasExtra(StaticData.USE_USAGE_STATS))
            useUsageStats = intent.getBooleanExtra(StaticData.USE_USAGE_STATS, false);
    }

    /*
     * App language locale update
     */
    private void updateLocale() {
        // Takes only the language of the device-wide configuration, dropping any country, and
        // forces it onto this app's resources. getString calls made afterwards resolve in that
        // language.
        Locale locale = new Locale(Resources.getSystem().getConfiguration().locale.getLanguage());
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration conf = resources.getConfiguration();
        conf.locale = locale;
        resources.updateConfiguration(conf, dm);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Reacts only to the boost-mode key. It resets the score, relabels the button and redraws
        // the list so the rows reflect the new mode.
        if (key.compareTo(StaticData.SELECTED_BOOST_MODE) == 0) {
            optimizeScore = 0;
            optimizeMode = appPref.getValue(StaticData.SELECTED_BOOST_MODE, getString(R.string.two_x));
            btnMode.setText(optimizeMode.concat(getString(R.string.space)).concat(getString(R.string.mode)));
            backgroundAppsAdapter.notifyDataSetChanged();
        }
    }

    /*
     * On force stop done, stop the force stop view and show the result
     */

    private void onForceStopDone() {
        // Clears both static flags at once. The overlay service is stopped, and the result shown,
        // only after a 1000 ms delay on a new main-thread Handler.
        ForceStopService.active = false;
        stopRequested = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopForceStopViewService();
                CustomLog.logError(tag, "force stop completed");
                showOptimizeResult();
            }
        }, 1000);
    }

    /*
     * Transition to finish activity
     */
    private void exitActivity() {
        // Shows the interstitial before finishing, so the ad appears over whatever screen comes
        // next.
        AdUtils.showInterstitialAd(this);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs after the user returns from the write-settings screen. Only the mode settings are
        // applied here: no OptimizeTask runs and no record is saved.
        if (writeSettingsRequested) {
            writeSettingsRequested = false;
            if (canWriteSettings())
                applyModeSettings();
        }

        // Every resume clears ForceStopService.active, including returns from an app details
        // screen during force stop; forceStopNextApp sets it again. If the user left through home
        // or recents, the overlay service is stopped and the flag is cleared.
        ForceStopService.active = false;
        if (stopRequested) {
            stopForceStopViewService();
            stopRequested = false;
        }
    }

    /**
     * EventBus delivers this event on the main thread. Only a true kill status leads to the result
     * screen; false is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKillTaskComplete(KillCompleteEvent event) {
        if (event.getKillStatus())
            showOptimizeResult();
    }

    @Override
    protected void onDestroy() {
        // Score reset and listener removal run even when init took the already-optimized branch.
        optimizeScore = 0;
        try {
            // The receiver is registered only on the working-screen path, so unregistering can
            // throw IllegalArgumentException. The try block logs it so teardown can continue.
            unregisterReceiver(forceStopReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);

        if (eventBus != null && eventBus.isRegistered(this))
            eventBus.unregister(this);

        super.onDestroy();
    }

    /*
     * Get all background & non-critical running process
     */

    private void loadBackgroundApps() {
        // Builds one model per running user package, drawn from three sources: running services,
        // usage stats on API 22 and up, or running processes otherwise.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        /*
         * Collect running services of user-installed apps that do not
         * run in a system process.
         */
        Map<String, BackgroundAppsModel> runningApps = new HashMap<>();
        List<ActivityManager.RunningServiceInfo> runServicesInfo = null;
        List<ActivityManager.RunningAppProcessInfo> runAppProcessesInfo = null;

        if (manager != null) {
            // Integer.MAX_VALUE asks for every running service without a cap.
            runServicesInfo = manager.getRunningServices(Integer.MAX_VALUE);
            runAppProcessesInfo = manager.getRunningAppProcesses();
        }

        final PackageManager pm = getPackageManager();

        if (runServicesInfo != null && runServicesInfo.size() > 0)
            for (ActivityManager.RunningServiceInfo runningService: runServicesInfo) {
                // Keeps a service only if it is outside a system process, its package is in
                // userPackages, and it is not this app.
                if ((runningService.flags & ActivityManager.RunningServiceInfo.FLAG_SYSTEM_PROCESS) == 0 &&
                        userPackages.contains(runningService.service.getPackageName()) &&
                        !runningService.service.getPackageName().equals(getPackageName()) ) {

                    String applicationName;
                    Drawable appIcon;

                    try {
                        // Label and icon both come from the same ApplicationInfo lookup. A
                        // NameNotFoundException falls back to the package name and this app's
                        // round launcher icon.
                        applicationName = pm.getApplicationLabel(
                                pm.getApplicationInfo(runningService.service.getPackageName(),
                                        PackageManager.GET_META_DATA)).toString();
                        appIcon = pm.getApplicationIcon(
                                pm.getApplicationInfo(runningService.service.getPackageName(),
                                        PackageManager.GET_META_DATA));
                    } catch (PackageManager.NameNotFoundException e) {
                        applicationName = runningService.service.getPackageName();
                        appIcon = ContextCompat.getDrawable(context, R.mipmap.ic_launcher_round);
                        e.printStackTrace();
                    }

                    // The service's pid is stored, unlike the other two branches, which pass -1.
                    runningApps.put(runningService.service.getPackageName(),
                            new BackgroundAppsModel(runningService.pid,
                                    runningService.service.getPackageName(),
                                    applicationName,
                                    appIcon, false, true));
                }
            }

        /*
         * API 22+ :
         * Use Usage stats class to determine running apps properly instead of
         * relying on system processes.
         */
        if (Build.VERSION.SDK_INT >= 22 && useUsageStats) {
            // Queries a window of time - 1000000 ms, that is, the last 16 minutes 40 seconds,
            // using daily buckets. Without usage access the query yields no entries, and only the
            // service entries remain. A package found here replaces its service entry because the
            // map key is the same.
            UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            List<UsageStats> stats = null;

            if (usageStatsManager != null)
                stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                        time - 1000000, time);

            if (stats != null && stats.size() > 0) {
                // Every stats entry whose package is a user package and not this app becomes a
                // row, whether or not it was in the foreground.
                for (UsageStats stat : stats) {
                    if (userPackages.contains(stat.getPackageName()) &&
                            !stat.getPackageName().equals(getPackageName())) {

                        Drawable icon;
                        String applicationName;

                        try {
                            icon = pm.getApplicationIcon(
                                    pm.getApplicationInfo(stat.getPackageName(),
                                            PackageManager.GET_META_DATA));
                            applicationName = pm.getApplicationLabel(
                                    pm.getApplicationInfo(stat.getPackageName(),
                                            PackageManager.GET_META_DATA)).toString();
                        } catch (PackageManager.NameNotFoundException e) {
                            applicationName = stat.getPackageName();
                            icon = ContextCompat.getDrawable(context, R.mipmap.ic_launcher_round);
                            e.printStackTrace();
                        }

                        runningApps.put(stat.getPackageName(),
                                new BackgroundAppsModel(-1, stat.getPackageName(),
                                        applicationName, icon, true, true));
                    }
                }
            }
        } else if (runAppProcessesInfo != null && runAppProcessesInfo.size() > 0) {
                // Runs only below API 22 or when useUsageStats is false. Process names are used as
                // package names, so a name such as "pkg:remote" fails the lookup.
                for (ActivityManager.RunningAppProcessInfo info : runAppProcessesInfo) {
                    // Stays -1 when the lookup fails. -1 has every bit set, so -1 & FLAG_SYSTEM is
                    // nonzero and that process is treated as a system app and skipped.
                    int appFlags = -1;
                    try {
                        ApplicationInfo appInfo =
                                pm.getApplicationInfo(info.processName, PackageManager.GET_META_DATA);
                        appFlags = appInfo.flags;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    // method to check if it is system app or not in KITKAT
                    if ((appFlags & ApplicationInfo.FLAG_SYSTEM) == 0 &&
                            userPackages.contains(info.processName) &&
                            !info.processName.equals(getPackageName())) {

                        Drawable icon;
                        String applicationName;

                        try {
                            icon = pm.getApplicationIcon(pm.getApplicationInfo(info.processName,
                                    PackageManager.GET_META_DATA));
                            applicationName = pm.getApplicationLabel(
                                    pm.getApplicationInfo(info.processName,
                                            PackageManager.GET_META_DATA)).toString();
                        } catch (PackageManager.NameNotFoundException e) {
                            icon = ContextCompat.getDrawable(context, R.mipmap.ic_launcher_round);
                            applicationName = info.processName;
                            e.printStackTrace();
                        }

                        runningApps.put(info.processName,
                                new BackgroundAppsModel(-1, info.processName,
                                        applicationName, icon, true, true));
                    }
                }
            }

        // set background apps to adapter
        backgroundApps = new ArrayList<>(runningApps.values());
        backgroundAppsAdapter.setApps(backgroundApps);
        // get back updated list from adapter
        backgroundApps = backgroundAppsAdapter.getApps();

        // Two fresh animations drive the sequence. After 3000 ms the gif zooms out, then it is
        // hidden and the vector zooms in, and only then does the vector become visible and
        // clickable. The optimize tap is therefore possible only after this sequence ends.
        final Animation zoomInAnimation = AnimationUtils.loadAnimation(context, R.anim.zoom_in);
        final Animation zoomOutAnimation = AnimationUtils.loadAnimation(context, R.anim.zoom_out);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The view is checked for null because this runs 3 seconds later, when the
                // activity may already be gone.
                if (ivOptimizeGif != null)
                    ivOptimizeGif.startAnimation(zoomOutAnimation);

                // The listener is attached right after startAnimation inside the same runnable,
                // before the animation's first frame, so onAnimationEnd still fires.
                zoomOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ivOptimizeGif.setVisibility(View.INVISIBLE);
                        ivOptimizeVector.startAnimation(zoomInAnimation);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        }, 3000);

        zoomInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The vector becomes clickable only here, which holds back the optimize tap until
                // the intro animation finishes.
                ivOptimizeVector.setVisibility(View.VISIBLE);
                ivOptimizeVector.setClickable(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void setupRecyclerView() {
        // The adapter starts with the empty backgroundApps list and this activity as its click
        // callback. loadBackgroundApps fills it later.
        backgroundAppsAdapter = new BackgroundAppsAdapter(context, backgroundApps, this);
        rvBackgroundApps.setItemAnimator(new DefaultItemAnimator());
        rvBackgroundApps.setAdapter(backgroundAppsAdapter);
    }

    private void loadUserPackages() {
        // Keeps packages whose ApplicationInfo lacks FLAG_SYSTEM. Updated system apps still carry
        // that flag and are excluded.
        List<PackageInfo> packages = getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);

        for (PackageInfo pkg : packages)
            if ((pkg.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
                userPackages.add(pkg.packageName);
    }

    /*
     * Checks home pressed or not and if pressed stop force stop process
     */

    private void setupHomeWatcher() {
        // Both callbacks request a stop and stop watching. Watching starts only in
        // prepareForceStop, so leaving the app ends an ongoing force-stop sequence. Exceptions
        // from stopWatching are only logged.
        homeWatcher = new HomeWatcher(this);
        homeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                stopRequested = true;
                try {
                    homeWatcher.stopWatching();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRecentAppsPressed() {
                stopRequested = true;
                try {
                    homeWatcher.stopWatching();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @OnClick({R.id.ivBack, R.id.btnMode, R.id.ivOptimizeVector})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.ivBack:
                onBackPressed();
                break;

            case R.id.btnMode:
                Intent optimizeIntent = new Intent(OptimizeTimeActivity.this,
                        BoostModeSelectionActivity.class);
                // The mode is picked on another screen. The new value comes back through
                // onSharedPreferenceChanged.
                launchActivity(optimizeIntent, false);
                break;

            case R.id.ivOptimizeVector:
                // Preferences are read again on each tap because the mode may have changed since
                // init. The same thirty-minute check then makes the tap do nothing.
                optimizeMode = appPref.getValue(StaticData.SELECTED_BOOST_MODE, getString(R.string.two_x));
                lastOptimizeMode = appPref.getValue(StaticData.LAST_OPTIMIZE_MODE, "");
                loadLastOptimizeTime(optimizeMode);
                if (lastOptimizeTime != 0 && !TextUtils.isEmpty(lastOptimizeMode) &&
                        optimizeMode.equals(lastOptimizeMode) &&
                                lastOptimizeTime + (1000 * 60 * 30) > System.currentTimeMillis()) {
                    // Already optimized, nothing to do
                } else {
                    // The score starts from zero for this run. The earlier run's points are not
                    // carried over.
                    optimizeScore = 0;
                    // check if access service permission is granted or not
                    if (optimizeMode.equals(getString(R.string.five_x))
                            || (optimizeMode.equals(getString(R.string.custom)) &&
                            appPref.getValue(StaticData.CUSTOM_FORCE_STOP, true)))
                        checkPermissions();

                    // Custom with kill off and force stop on skips applyModeSettings and goes
                    // straight to force stop. The record is saved before the sequence finishes.
                    if (optimizeMode.equals(getString(R.string.custom)) && appPref != null
                            && !appPref.getValue(StaticData.CUSTOM_KILL_BACKGROUND_APPS, true) &&
                            appPref.getValue(StaticData.CUSTOM_FORCE_STOP, true)) {
                        prepareForceStop();
                        saveOptimizeRecord(optimizeMode);
                    } else if (optimizeMode.equals(getString(R.string.custom)) && appPref != null
                            && !appPref.getValue(StaticData.CUSTOM_KILL_BACKGROUND_APPS, true) &&
                            !appPref.getValue(StaticData.CUSTOM_FORCE_STOP, true)) {
                        if (canWriteSettings()) {
                            applyModeSettings();
                            saveOptimizeRecord(optimizeMode);
                            showOptimizeResult();
                        } else
                            requestWriteSettingsPermission();
                    } else {
                        // check if permission to draw over other apps is given or not
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this))
                            PopUtils.showAllowDenyDialog(context, getString(R.string.dialog_overlay_desc),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            openOverlaySettings();
                                        }
                                    }, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            showMessage(getString(R.string.error_permission_denied, getString(R.string.error_perform_optimization)), true);
                                        }
                                    });
                        else {
                            if (canWriteSettings()) {
                                // Apply mode settings, then run the optimize task
                                applyModeSettings();
                                // Trace: 2x and 3x make the first part true, so the task runs. 5x,
                                // and Custom with force stop on, run it only if the force-stop
                                // service is enabled. Custom with force stop off runs it. The
                                // record is saved only when the task starts.
                                if (!optimizeMode.equals(getString(R.string.five_x))
                                        && (!optimizeMode.equals(getString(R.string.custom))
                                        || !appPref.getValue(StaticData.CUSTOM_FORCE_STOP, true))
                                        || StaticUtils.isForceStopServiceEnabled(context)) {
                                    new OptimizeTask().execute();
                                    saveOptimizeRecord(optimizeMode);
                                }
                            } else
                                requestWriteSettingsPermission();
                        }
                    }
                }
                break;
        }
    }

    /*
     * Save last Optimize time and mode
     */
    private void saveOptimizeRecord(String optimizeMode) {
        // The mode is always stored. Its time is stored only for the four known mode strings, so
        // any other string leaves every per-mode time unchanged.
        appPref.setValue(StaticData.LAST_OPTIMIZE_MODE, optimizeMode);
        switch (optimizeMode) {
            case "2x":
                appPref.setValue(StaticData.LAST_OPTIMIZE_TIME_2X, System.currentTimeMillis());
                break;

            case "3x":
                appPref.setValue(StaticData.LAST_OPTIMIZE_TIME_3X, System.currentTimeMillis());
                break;

            case "5x":
                appPref.setValue(StaticData.LAST_OPTIMIZE_TIME_5X, System.currentTimeMillis());
                break;

            case "Custom":
                appPref.setValue(StaticData.LAST_OPTIMIZE_TIME_CUSTOM, System.currentTimeMillis());
                break;

        }
    }

    /*
     * Check if required permission enabled or not
     */
    private void checkPermissions() {
        // The accessibility dialog and the overlay dialog can appear one after the other in the
        // same call.
        if (!StaticUtils.isForceStopServiceEnabled(this))
            PopUtils.showAllowDenyDialog(context, getString(R.string.dialog_accessibility_desc),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openAccessibilitySettings();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showMessage(getString(R.string.error_permission_denied, getString(R.string.error_perform_optimization)), true);
                        }
                    });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this))
            PopUtils.showAllowDenyDialog(context, getString(R.string.dialog_overlay_desc),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openOverlaySettings();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showMessage(getString(R.string.error_permission_denied, getString(R.string.error_perform_optimization)), true);
                        }
                    });
    }

    private void openAccessibilitySettings() {
        startActivityForResult(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), 864);
    }

    private void openOverlaySettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The package: URI opens the overlay setting for this app's own entry.
            Intent overlayIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(overlayIntent, 468);
        }
    }

    /*
     * Apply Mode setting to system settings
     */
    private void applyModeSettings() {
        // WifiManager comes from the application context. The other services come from the
        // activity context.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        connectivityManager = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);

        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // The default branch covers "2x" and any unknown mode. Example: Bluetooth on, auto-rotate
        // on, ringer normal, timeout 120000, brightness 200, airplane off, data on, GPS on gives 6
        // + 2 + 0 + 4 + 4 = 16 points. This branch turns Wi-Fi on with no points.
        switch (optimizeMode) {
            default:
                if (wifiManager != null)
                    if (!isWifiEnabled())
                        wifiManager.setWifiEnabled(true);
                if (bluetoothAdapter != null)
                    if (isBluetoothEnabled()) {
                        bluetoothAdapter.disable();
                        optimizeScore += 6;
                    }
                if (isAutoRotationOn()) {
                    setAutoRotation(false);
                    optimizeScore += 2;
                }
                if (audio != null)
                    if (audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        optimizeScore += 2;
                    }
                // 60000 ms is one minute. A missing setting reads as 0, so it is left alone.
                if (getScreenOffTimeout() > 60000) {
                    Settings.System.putInt(getContentResolver(),
                            Settings.System.SCREEN_OFF_TIMEOUT, 60000);
                    optimizeScore += 4;
                }
                if (getScreenBrightness() > 127) {
                    setScreenBrightness(127);
                    optimizeScore += 4;
                }
                // Airplane mode earns a flat 10 instead of up to 14 from the data and GPS checks.
                // These points reward state that is already in place; they are not for changes
                // made here.
                if (isAirplaneModeOn())
                    optimizeScore += 10;
                else {
                    if (!isMobileDataEnabled())
                        optimizeScore += 8;
                    if (!isGpsEnabled())
                        optimizeScore += 6;
                }

                break;

            // 3x turns off Wi-Fi, Bluetooth and auto-rotation, silences the ringer, cuts the
            // timeout to 15000 ms and caps brightness at 77. Example: Wi-Fi on, ringer normal,
            // timeout 30000, brightness 100, airplane on gives 4 + 4 + 8 + 6 + 10 = 32.
            case "3x":
                if (wifiManager != null)
                    if (isWifiEnabled()) {
                        wifiManager.setWifiEnabled(false);
                        optimizeScore += 4;
                    }
                if (bluetoothAdapter != null)
                    if (isBluetoothEnabled()) {
                        bluetoothAdapter.disable();
                        optimizeScore += 6;
                    }
                if (isAutoRotationOn()) {
                    setAutoRotation(false);
                    optimizeScore += 2;
                }
                if (audio != null)
                    if (audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                        optimizeScore += 4;
                    }
                if (getScreenOffTimeout() > 15000) {
                    Settings.System.putInt(getContentResolver(),
                            Settings.System.SCREEN_OFF_TIMEOUT, 15000);
                    optimizeScore += 8;
                }
                if (getScreenBrightness() > 77) {
                    setScreenBrightness(77);
                    optimizeScore += 6;
                }
                if (isAirplaneModeOn())
                    optimizeScore += 10;
                else {
                    if (!isMobileDataEnabled())
                        optimizeScore += 8;
                    if (!isGpsEnabled())
                        optimizeScore += 6;
                }

                break;

            // 5x is the same as 3x except that brightness is capped at 26 and scores 8 instead of
            // 6.
            case "5x":
                if (wifiManager != null)
                    if (isWifiEnabled()) {
                        wifiManager.setWifiEnabled(false);
                        optimizeScore += 4;
                    }
                if (bluetoothAdapter != null)
                    if (isBluetoothEnabled()) {
                        bluetoothAdapter.disable();
                        optimizeScore += 6;
                    }
                if (isAutoRotationOn()) {
                    setAutoRotation(false);
                    optimizeScore += 2;
                }
                if (audio != null)
                    if (audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                        optimizeScore += 4;
                    }
                if (getScreenOffTimeout() > 15000) {
                    Settings.System.putInt(getContentResolver(),
                            Settings.System.SCREEN_OFF_TIMEOUT, 15000);
                    optimizeScore += 8;
                }
                if (getScreenBrightness() > 26) {
                    setScreenBrightness(26);
                    optimizeScore += 8;
                }
                if (isAirplaneModeOn())
                    optimizeScore += 10;
                else {
                    if (!isMobileDataEnabled())
                        optimizeScore += 8;
                    if (!isGpsEnabled())
                        optimizeScore += 6;
                }
                break;

            // Custom writes every stored choice whether or not it differs from the current state,
            // then scores the resulting state. Defaults: Wi-Fi on, Bluetooth off, brightness 26,
            // auto-rotate off, ringer silent, timeout 60000.
            case "Custom":
                if (wifiManager != null) {
                    boolean networkEnabled = appPref.getValue(StaticData.CUSTOM_WIFI, true);

                    wifiManager.setWifiEnabled(networkEnabled);

                    if (!networkEnabled)
                        optimizeScore += 4;
                }

                if (bluetoothAdapter != null) {
                    boolean bluetoothEnabled = appPref.getValue(StaticData.CUSTOM_BLUETOOTH, false);
                    if (bluetoothEnabled)
                        bluetoothAdapter.enable();
                    else {
                        bluetoothAdapter.disable();
                        optimizeScore += 6;
                    }
                }

                setScreenBrightness(appPref.getValue(StaticData.CUSTOM_BRIGHTNESS, 26));

                // The brightness is read back, so a failed write scores the old value. Example:
                // stored 50 reads 50, falls in the 27 to 77 band and scores 6. Anything above 127
                // scores nothing.
                int screenBrightness = getScreenBrightness();
                if (screenBrightness <= 127 && screenBrightness > 77)
                    optimizeScore += 4;
                else if (screenBrightness <= 77 && screenBrightness > 26)
                    optimizeScore += 6;
                else if (screenBrightness <= 26)
                    optimizeScore += 8;

                setAutoRotation(appPref.getValue(StaticData.CUSTOM_AUTO_ROTATION, false));
                if (!isAutoRotationOn())
                    optimizeScore += 2;

                if (audio != null) {
                    // The stored ringer mode is applied as is. Silent scores 4, normal scores 2,
                    // and vibrate scores nothing.
                    audio.setRingerMode(appPref.getValue(StaticData.CUSTOM_RINGER_MODE, AudioManager.RINGER_MODE_SILENT));
                }

                if (audio != null) {
                    switch (audio.getRingerMode()) {
                        case AudioManager.RINGER_MODE_SILENT:
                            optimizeScore += 4;
                            break;
                        case AudioManager.RINGER_MODE_NORMAL:
                            optimizeScore += 2;
                            break;
                    }
                }

                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,
                        appPref.getValue(StaticData.CUSTOM_SCREEN_TIMEOUT, 60000));

                // The timeout is read back after the write. 15000 scores 8, 30000 scores 6, 60000
                // or 120000 scores 4, and any other value, including 0 from a missing setting,
                // scores 2.
                switch (getScreenOffTimeout()) {
                    case 15000:
                        optimizeScore += 8;
                        break;

                    case 30000:
                        optimizeScore += 6;
                        break;

                    case 60000:
                    case 120000:
                        optimizeScore += 4;
                        break;

                    default:
                        optimizeScore += 2;
                        break;
                }

                if (isAirplaneModeOn())
                    optimizeScore += 10;
                else {

                    if (!isMobileDataEnabled())
                        optimizeScore += 8;
                    if (!isGpsEnabled())
                        optimizeScore += 6;

                }
                break;
        }
    }

    /**
     * Returns 0 when the setting is missing. 0 passes none of the greater-than checks, so the
     * timeout is then left untouched.
     */
    private int getScreenOffTimeout() {
        int screenTimeout = 0;

        try {
            screenTimeout = Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return screenTimeout;
    }

    /**
     * Returns 0 when the setting is missing. In Custom mode that value lands in the lowest band
     * and scores 8.
     */
    private int getScreenBrightness() {
        int screenBrightness = 0;

        try {
            screenBrightness = Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);

        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return screenBrightness;
    }

    /**
     * The value is written, the mode is switched to manual, and the value is written again so it
     * takes effect in manual mode. Any exception, such as a missing write permission, is logged
     * and the setting stays as it was.
     */
    private void setScreenBrightness(int brightness) {
        // change the mode into Manual
        try {
            Settings.System.putInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, brightness);

            Settings.System.putInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

            // apply the brightness to screen
            Settings.System.putInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, brightness);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setAutoRotation(boolean state) {
        Settings.System.putInt(getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, state ? 1 : 0);
    }

    /**
     * A missing setting defaults to 0 and reads as off.
     */
    private boolean isAutoRotationOn() {
        return Settings.System.getInt(getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    /**
     * Uses the adapter field set in applyModeSettings. Callers there check it for null first.
     */
    private boolean isBluetoothEnabled() {
        return bluetoothAdapter.isEnabled();
    }

    /**
     * Uses the manager field set in applyModeSettings. Callers there check it for null first.
     */
    private boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    /**
     * Reads the global airplane setting. A missing value counts as off.
     */
    private boolean isAirplaneModeOn() {
        return Settings.Global.getInt(getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    private boolean isMobileDataEnabled() {
        boolean mobileDataEnabled = false;
        try {
            // Calls the non-public getMobileDataEnabled through reflection on the runtime class.
            // getDeclaredMethod sees only methods declared on that exact class. Any failure
            // returns false, which the callers score as 8 points for data being off.
            Class cmClass = Class.forName(connectivityManager.getClass().getName());
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            mobileDataEnabled = (Boolean) method.invoke(connectivityManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mobileDataEnabled;
    }

    /**
     * Queries only the GPS provider. Network location does not count.
     */
    private boolean isGpsEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onBackPressed() {
        // If the overlay service is running, a stop is requested, the service is stopped and the
        // active flag is cleared before the activity exits.
        if (StaticUtils.isServiceRunning(context, ForceStopViewService.class)) {
            stopRequested = true;
            stopForceStopViewService();
            ForceStopService.active = false;
        }
        exitActivity();
    }

    @Override
    public void onItemClick(int position, BackgroundAppsModel backgroundApp) {
        // Only toggles selection in the adapter. prepareForceStop later reads isSelected from the
        // adapter's list.
        backgroundAppsAdapter.toggleSelection(backgroundApp);
    }

    /*
     * Reload ads
     */
    @Override
    public void onComplete() {
        // Loads a fresh banner into rlAds and prepares a new interstitial.
        AdUtils.loadBannerAd(rlAds, context);
        AdUtils.initInterstitialAd(context);
    }

    /*
     * Show optimized message
     */
    private void showOptimizeResult() {
        btnMode.setVisibility(View.INVISIBLE);
        // Clearing the adapter and reading its list back leaves backgroundApps empty, so a later
        // run in this instance finds no apps until the list is reloaded.
        backgroundAppsAdapter.clear();
        backgroundApps = backgroundAppsAdapter.getApps();
        rvBackgroundApps.setVisibility(View.GONE);
        rlSuccessMessage.setVisibility(View.VISIBLE);
        // The string resource is formatted with the accumulated score.
        tvOptimizeSuccessMessage.setText(getString(R.string.error_optimize_success_message, optimizeScore));
    }

    /*
     * Checks permission to access system settings
     */
    private boolean canWriteSettings() {
        // Below API 23 the method always returns true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this);
    }

    private void prepareForceStop() {
        try {
            // Watching starts here so that home or recents during force stop set stopRequested.
            // Exceptions are only logged.
            homeWatcher.startWatching();
        } catch (Exception e) {
            e.printStackTrace();
        }

        PackageManager pm = getPackageManager();
        selectedPackages.clear();
        // Collects rows the user selected that StaticUtils does not report as system apps.
        if (backgroundApps != null && backgroundApps.size() > 0)
            for (BackgroundAppsModel app : backgroundApps)
                if (app.isSelected() && !StaticUtils.isSystemApp(pm, app.getPackageName()))
                    selectedPackages.add(app.getPackageName());

        // With nothing selected and kill on (the default), every listed app goes to the kill
        // service instead. With kill off, the result is shown at once. This branch reads the kill
        // preference in 5x mode as well.
        if (selectedPackages.size() == 0)
            if (appPref.getValue(StaticData.CUSTOM_KILL_BACKGROUND_APPS, true)) {
                selectedPackages.clear();
                if (backgroundApps != null && backgroundApps.size() > 0)
                    for (BackgroundAppsModel app : backgroundApps)
                        selectedPackages.add(app.getPackageName());

                // The packages are stored as one comma-joined string, for example "a.b,c.d". An
                // empty list stores an empty string.
                appPref.setValue(StaticData.PACKAGES_TO_STOP, TextUtils.join(",", selectedPackages));

                if (!StaticUtils.isServiceRunning(context, KillBackgroundAppsViewService.class))
                    startKillService();
            } else {
                showOptimizeResult(); // Show optimize result
            }
        else {
            // The overlay service is started only if it is not already running.
            if (!StaticUtils.isServiceRunning(context, ForceStopViewService.class))
                startForceStopService();
            // The index must be 0 before the first forceStopNextApp call, because each call reads
            // the index and then increments it.
            forceStopIndex = 0;
            appPref.setValue(StaticData.PACKAGES_TO_STOP, TextUtils.join(",", selectedPackages));
            forceStopPending = true;
            if (selectedPackages != null && selectedPackages.size() > 0)
                forceStopNextApp();
        }
    }

    /*
     * Start Force stop service to perform task
     */
    private void startForceStopService() {
        startService(new Intent(this, ForceStopViewService.class));
    }

    /*
     * Stop the force stop view service
     */
    private void stopForceStopViewService() {
        stopService(new Intent(this, ForceStopViewService.class));
    }

    /*
     * Start Kill all service to perform task
     */
    private void startKillService() {
        startService(new Intent(this, KillBackgroundAppsViewService.class));
    }

    /*
     * Open app details settings for the next selected package
     */
    private void forceStopNextApp() {
        // Precondition: forceStopIndex < selectedPackages.size(), or get throws. The receiver
        // checks this before each later call. The active flag is set for each package because
        // onResume clears it.
        ForceStopService.active = true;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", selectedPackages.get(forceStopIndex), null);
        intent.setData(uri);
        // These flags keep the details screen out of recents and out of the back stack, so leaving
        // it returns here.
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivityForResult(intent, 1000);
        // The index is incremented after launch, so at the next broadcast it already points past
        // the package just opened.
        forceStopIndex++;
    }

    private void requestWriteSettingsPermission() {
        // The next onResume checks the permission again and calls applyModeSettings if it has
        // been granted.
        writeSettingsRequested = true;
        PopUtils.showPermissionDialog(this,
                getString(R.string.write_settings_permission),
                getString(R.string.write_settings_permission_text_2),
                false,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The URI names a fixed package string, and FLAG_ACTIVITY_NEW_TASK
                            // opens the settings screen in its own task.
                            intent.setData(Uri.parse("package:com.lorsaria.maxbatteryoptimizer"));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
    }

    /*
     * Kills background apps off the main thread, then continues with force stop or shows the result.
     */
    @SuppressLint("StaticFieldLeak")
    private class OptimizeTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // 5x, and Custom with force stop on, skip the kill service here. Their packages are
            // handled by prepareForceStop after the task.
            if (optimizeMode.equals(getString(R.string.two_x))
                    || optimizeMode.equals(getString(R.string.three_x))
                    || (optimizeMode.equals(getString(R.string.custom))
                    && !appPref.getValue(StaticData.CUSTOM_FORCE_STOP, true))) {
                selectedPackages.clear();
                if (backgroundApps != null && backgroundApps.size() > 0)
                    for (BackgroundAppsModel app : backgroundApps)
                        selectedPackages.add(app.getPackageName());

                appPref.setValue(StaticData.PACKAGES_TO_STOP, TextUtils.join(",", selectedPackages));

                if (!StaticUtils.isServiceRunning(context, KillBackgroundAppsViewService.class))
                    startKillService();
            }

        }

        @Override
        protected Void doInBackground(Void... params) {
            // Iterates backgroundApps off the main thread. Rows flagged isProcess go through
            // killBackgroundProcesses by package, and the others go through Process.killProcess
            // with the stored pid. Example: five rows add 10 points.
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

            // Each kill adds 2 to optimizeScore on top of the points from applyModeSettings.
            for (BackgroundAppsModel backgroundApp : backgroundApps)
                if (!TextUtils.isEmpty(backgroundApp.getPackageName()))
                    if ((backgroundApp.isProcess())) {
                        try {
                            // Skips this app's own package. Rows with an empty package name are
                            // skipped earlier.
                            if (!backgroundApp.getPackageName().equals(
                                    OptimizeTimeActivity.this.getPackageName())) {
                                if (am != null) {
                                    // Any exception from the kill call is logged, and that row
                                    // adds no points.
                                    am.killBackgroundProcesses(backgroundApp.getPackageName());
                                    optimizeScore += 2;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (!backgroundApp.getPackageName().equals(OptimizeTimeActivity.this.getPackageName())) {
                            Process.killProcess(backgroundApp.getProcessId());
                            optimizeScore += 2;
                        }
                    }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The mode is read again from preferences, so a change made while the task ran decides
            // between force stop and the result screen.
            optimizeMode = appPref.getValue(StaticData.SELECTED_BOOST_MODE, getString(R.string.two_x));
            if (optimizeMode.equals(getString(R.string.five_x))
                    || (optimizeMode.equals(getString(R.string.custom))
                    && appPref.getValue(StaticData.CUSTOM_FORCE_STOP, true)))
                prepareForceStop();
            else
                showOptimizeResult();
        }
    }
}
