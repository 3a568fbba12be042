/*
 * Robolectric tests for OptimizeTimeActivity and the services it starts. setUp installs three fake
 * packages with usage stats and one running service, allows overlays, and runs AsyncTasks inline.
 * A run goes intro delay, then tap, then task, then the mode's settings changes, then either the
 * kill overlay (2x) or a force stop driven by the accessibility service (5x), and ends with a
 * score message. Other tests cover the running-process fallback, the 30-minute lock on the same
 * mode, and refusal when overlay or write-settings access is missing.
 */
package com.lorsaria.maxbatteryoptimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.SpannedString;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import com.lorsaria.maxbatteryoptimizer.activities.OptimizeTimeActivity;
import com.lorsaria.maxbatteryoptimizer.datalayers.storage.AppPref;
import com.lorsaria.maxbatteryoptimizer.services.ForceStopService;
import com.lorsaria.maxbatteryoptimizer.services.ForceStopViewService;
import com.lorsaria.maxbatteryoptimizer.services.KillBackgroundAppsViewService;
import com.lorsaria.maxbatteryoptimizer.utils.StaticData;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

/** The optimize screen: list running apps, apply the mode's settings, kill or force-stop, score. */
@RunWith(RobolectricTestRunner.class)
public class OptimizeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.reset();
        // Overlay access is granted by default. The refusal test turns it off itself.
        ShadowSettings.setCanDrawOverlays(true);
        // AsyncTask background work runs on the calling thread. Results still come back through
        // the main looper, which is why idle() follows each run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        installRunningApps();
    }

    /**
     * Mail runs as seen in usage stats, Maps as a running service; Core is a system app. Mail's label
     * is spanned text, as a label resource with markup gives.
     */
    static void installRunningApps() {
        Application app = RuntimeEnvironment.getApplication();
        for (String name : new String[]{"Mail", "Maps", "Core"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.example." + name.toLowerCase();
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            // Only Core is flagged as a system app. The lists asserted below never include it, so
            // system apps are left out.
            info.applicationInfo.flags = name.equals("Core") ? ApplicationInfo.FLAG_SYSTEM : 0;
            info.applicationInfo.nonLocalizedLabel = name.equals("Mail") ? new SpannedString(name) : name;
            shadowOf(app.getPackageManager()).installPackage(info);
            shadowOf(app.getPackageManager()).setApplicationIcon(info.packageName, new ColorDrawable(Color.BLUE));
            // Mail and Core get a last use far in the future and Maps a last use of 0. So Maps is
            // not seen through usage stats and has to come from the running service below.
            shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                    UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                            .setPackageName(info.packageName).setFirstTimeStamp(0)
                            .setLastTimeStamp(name.equals("Maps") ? 0 : Long.MAX_VALUE / 2).build());
        }
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.service = new ComponentName("com.example.maps", "com.example.maps.SyncService");
        // This pid is checked later with ShadowProcess.wasKilled to show that Maps was killed
        // through its service process.
        service.pid = 4242;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(service));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the screen's 3 s intro pass, taps the optimize icon and waits for OptimizeTask. */
    static void optimize(OptimizeTimeActivity activity) {
        // Five seconds is more than the 3-second intro, so the optimize icon responds.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        activity.findViewById(R.id.ivOptimizeVector).performClick();
        idle();
    }

    static Set<String> listedNames(OptimizeTimeActivity activity) {
        RecyclerView list = activity.findViewById(R.id.rvBackgroundApps);
        Set<String> names = new HashSet<>();
        // Reads only attached child rows, which is enough for a list of two apps.
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvAppName)).getText().toString());
        return names;
    }

    static String message(OptimizeTimeActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvOptimizeSuccessMessage)).getText().toString();
    }

    @Test
    public void twoXRunAppliesSettingsKillsAppsAndShowsScore() throws Exception {
        // Each starting value differs from what 2x mode sets, so every setting change counts
        // toward the score.
        BluetoothAdapter.getDefaultAdapter().enable();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 120000);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);

        ActivityController<OptimizeTimeActivity> controller = Robolectric.buildActivity(OptimizeTimeActivity.class).setup();
        OptimizeTimeActivity activity = controller.get();
        idle();
        RecyclerView list = activity.findViewById(R.id.rvBackgroundApps);
        assertEquals(new HashSet<>(Arrays.asList("Mail", "Maps")), listedNames(activity));
        // The selection checkbox is hidden in 2x mode.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.cbAppSelect).getVisibility());
        assertEquals("2x Mode", ((TextView) activity.findViewById(R.id.btnMode)).getText().toString());

        optimize(activity);
        // Bluetooth off +6, rotation off +2, ringer normal +2, timeout 1 min +4, brightness half +4,
        // no mobile data +8 (GPS stays on), two apps killed +2 each.
        assertEquals("Optimization complete! Score: 30", message(activity));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // Wi-Fi started off and is on after the run, while Bluetooth is turned off.
        assertTrue(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
        assertEquals(60000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        // 127 is half of the 0 to 255 brightness range with integer division: 255 / 2 = 127.
        assertEquals(127, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));

        // The kill overlay gets the listed packages and animates them out, then stops itself.
        assertEquals(KillBackgroundAppsViewService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Building the service by hand runs its creation. The 10 seconds of clock time let its
        // animation finish, after which it stops itself.
        KillBackgroundAppsViewService overlay = Robolectric.buildService(KillBackgroundAppsViewService.class).create().get();
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        assertTrue(shadowOf(overlay).isStoppedBySelf());
        // Mail is the package passed to killBackgroundProcesses. Maps goes through its service pid
        // instead.
        assertEquals("com.example.mail", shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .getBackgroundPackage());
        assertTrue(ShadowProcess.wasKilled(4242));

        // Coming back to the screen later applies the mode's settings no more.
        BluetoothAdapter.getDefaultAdapter().enable();
        // Pause and resume run onResume again, and the Bluetooth that was turned back on stays on.
        controller.pause().resume();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void withoutUsageStatsTheRunningUserProcessesAreListed() {
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(
                new ActivityManager.RunningAppProcessInfo("com.example.mail", 1234, null),
                new ActivityManager.RunningAppProcessInfo("com.example.core", 1235, null)));
        // With USE_USAGE_STATS false, the list comes from running processes. Mail comes from its
        // process, Core is dropped as a system app, and Maps still comes from its running service.
        Intent intent = new Intent(app, OptimizeTimeActivity.class).putExtra(StaticData.USE_USAGE_STATS, false);
        OptimizeTimeActivity activity = Robolectric.buildActivity(OptimizeTimeActivity.class, intent).setup().get();
        idle();
        assertEquals(new HashSet<>(Arrays.asList("Mail", "Maps")), listedNames(activity));
    }

    /** Starts a 5x run with the accessibility service on: it opens the first app's details screen. */
    private OptimizeTimeActivity startFiveXRun() {
        // The mode is read from preferences, so it must be stored before the activity is built.
        AppPref.getInstance(app).setValue(StaticData.SELECTED_BOOST_MODE, "5x");
        // The "package/class" entry marks ForceStopService as enabled, which sends a 5x run down
        // the accessibility path.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + ForceStopService.class.getName());
        OptimizeTimeActivity activity = Robolectric.buildActivity(OptimizeTimeActivity.class).setup().get();
        optimize(activity);
        assertEquals(ForceStopViewService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Creates the overlay service so it exists while the force stops run.
        Robolectric.buildService(ForceStopViewService.class).create();
        return activity;
    }

    /** What ForceStopService does on one app-details screen: Force stop, then OK on its dialog. */
    private static void forceStop(ForceStopService service) {
        AccessibilityNodeInfo forceStop = button("Force stop");
        service.onAccessibilityEvent(screenWith(forceStop));
        // The service clicks the Force stop node exactly once.
        assertEquals(Arrays.asList(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(forceStop).getPerformedActions());
        AccessibilityNodeInfo ok = button("OK");
        service.onAccessibilityEvent(screenWith(ok));
        assertEquals(Arrays.asList(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(ok).getPerformedActions());
        // The second of clock time lets the service's follow-up run: it goes back and the next app
        // opens.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    @Test
    public void fiveXRunForceStopsEachAppThroughTheAccessibilityService() {
        OptimizeTimeActivity activity = startFiveXRun();
        ForceStopService service = Robolectric.setupService(ForceStopService.class);
        Set<String> opened = new HashSet<>();
        // Each pass takes one details intent and force-stops that app. Because the set ignores
        // order, the two apps may open in either order.
        for (int i = 0; i < 2; i++) {
            Intent details = shadowOf(activity).getNextStartedActivity();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
            opened.add(details.getData().getSchemeSpecificPart());
            forceStop(service);
        }
        assertEquals(new HashSet<>(Arrays.asList("com.example.mail", "com.example.maps")), opened);
        // One back action per app, each leaving its details screen.
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_BACK),
                shadowOf(service).getGlobalActionsPerformed());
        // No third details screen opens after the two listed apps.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Wi-Fi off +4, ringer silent +4, no mobile data +8, two apps killed +2 each.
        assertEquals("Optimization complete! Score: 20", message(activity));
    }

    @Test
    public void homePressEndsTheForceStopRunAfterTheCurrentApp() {
        OptimizeTimeActivity activity = startFiveXRun();
        assertTrue(ForceStopService.active);
        shadowOf(activity).getNextStartedActivity();
        // A close-system-dialogs broadcast with reason "homekey" is how a home press is reported.
        // It must stop the run once the current app is done.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle();
        forceStop(Robolectric.setupService(ForceStopService.class));
        // The current app still completes, but no further details screen opens.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(message(activity).startsWith("Optimization complete! Score: "));
    }

    private static AccessibilityNodeInfo button(String text) {
        // Clickable and enabled are set because the node is found by its text and then clicked.
        // The shadow records the actions performed on it.
        AccessibilityNodeInfo button = AccessibilityNodeInfo.obtain();
        button.setText(text);
        button.setClickable(true);
        button.setEnabled(true);
        return button;
    }

    /** The event of a settings screen whose tree holds the button below a plain root. */
    private static AccessibilityEvent screenWith(AccessibilityNodeInfo button) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        shadowOf(root).addChild(button);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(root);
        return event;
    }

    @Test
    public void alreadyOptimizedOnlyWithinThirtyMinutesOfTheSameMode() {
        AppPref pref = AppPref.getInstance(app);
        pref.setValue(StaticData.LAST_OPTIMIZE_MODE, "2x");
        // The last 2x run was 29 minutes ago, which is inside the 30-minute window, so the screen
        // shows the lock message and hides the mode button.
        pref.setValue(StaticData.LAST_OPTIMIZE_TIME_2X, System.currentTimeMillis() - 29 * 60 * 1000);
        OptimizeTimeActivity activity = Robolectric.buildActivity(OptimizeTimeActivity.class).setup().get();
        assertEquals("Already optimized in 2x mode. Try again in 30 minutes.", message(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnMode).getVisibility());

        // Another mode was the last one run, so 2x may run again.
        pref.setValue(StaticData.LAST_OPTIMIZE_MODE, "3x");
        // A fresh activity reads the preferences again, so the changed last mode takes effect.
        activity = Robolectric.buildActivity(OptimizeTimeActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnMode).getVisibility());

        pref.setValue(StaticData.LAST_OPTIMIZE_MODE, "2x");
        // The last run was 31 minutes ago, which is past the window, so the same mode may run
        // again and completes.
        pref.setValue(StaticData.LAST_OPTIMIZE_TIME_2X, System.currentTimeMillis() - 31 * 60 * 1000);
        activity = Robolectric.buildActivity(OptimizeTimeActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnMode).getVisibility());
        optimize(activity);
        assertTrue(message(activity).startsWith("Optimization complete! Score: "));
    }

    @Test
    public void withoutOverlayOrWriteSettingsAccessNothingRuns() {
        // Without overlay access the tap brings up a dialog. Its negative button only shows the
        // toast below.
        ShadowSettings.setCanDrawOverlays(false);
        OptimizeTimeActivity activity = Robolectric.buildActivity(OptimizeTimeActivity.class).setup().get();
        optimize(activity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("Permission denied: optimization needs it", ShadowToast.getTextOfLatestToast());

        ShadowSettings.setCanDrawOverlays(true);
        // Overlay access is back, but the write-settings app op is set to errored. The dialog's
        // positive button then opens the write-settings screen instead of running.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        optimize(activity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // The last mode stays empty and no service starts, so neither refusal recorded or started
        // a run.
        assertEquals("", AppPref.getInstance(app).getValue(StaticData.LAST_OPTIMIZE_MODE, ""));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
