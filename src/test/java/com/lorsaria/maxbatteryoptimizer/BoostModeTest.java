/*
 * Drives BoostModeSelectionActivity and OptimizeTimeActivity together: paging through the 2x, 3x,
 * 5x and custom pages, storing the choice under SELECTED_BOOST_MODE, and checking which access the
 * select button asks for. setUp grants overlay and Do Not Disturb access and clears each page
 * fragment's static instance. Single tests then withdraw an access or fake an older SDK. The
 * custom test goes on to run an optimization and checks the system settings it changes.
 */
package com.lorsaria.maxbatteryoptimizer;

import static com.lorsaria.maxbatteryoptimizer.OptimizeTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lorsaria.maxbatteryoptimizer.activities.BoostModeSelectionActivity;
import com.lorsaria.maxbatteryoptimizer.activities.OptimizeTimeActivity;
import com.lorsaria.maxbatteryoptimizer.datalayers.storage.AppPref;
import com.lorsaria.maxbatteryoptimizer.fragments.CustomModeFragment;
import com.lorsaria.maxbatteryoptimizer.fragments.FiveXModeFragment;
import com.lorsaria.maxbatteryoptimizer.fragments.ThreeXModeFragment;
import com.lorsaria.maxbatteryoptimizer.fragments.TwoXModeFragment;
import com.lorsaria.maxbatteryoptimizer.services.ForceStopService;
import com.lorsaria.maxbatteryoptimizer.utils.StaticData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Boost mode selection: pages, label, select with its accesses, and the custom page's settings. */
@RunWith(RobolectricTestRunner.class)
public class BoostModeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.reset();
        // Each page class keeps a static field named instance; nulling it forces new fragments
        // bound to this test's activity.
        for (Class<?> page : new Class<?>[]{TwoXModeFragment.class, ThreeXModeFragment.class,
                FiveXModeFragment.class, CustomModeFragment.class})
            TestSupport.setStatic(page, "instance", null);
        // Both accesses are granted by default, so select goes straight through unless a test
        // withdraws one.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(true);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // A click may post work; idling runs it so the next assertion sees the result.
        idle();
    }

    @Test
    public void selecting3xFromTheOptimizeScreenChangesItsMode() {
        OptimizeTimeActivity optimize = Robolectric.buildActivity(OptimizeTimeActivity.class).setup().get();
        // The mode button starts the selection screen. Its intent is captured and used to build
        // that activity, as the system would.
        click(optimize, R.id.btnMode);
        Intent intent = shadowOf(optimize).getNextStartedActivity();
        BoostModeSelectionActivity select = Robolectric.buildActivity(BoostModeSelectionActivity.class, intent).setup().get();
        idle();
        // The pager starts on its first page, 2x.
        assertEquals("2x", text(select, R.id.tvBoostMode));
        // Tapping the label moves to the next page, index 1, and the label follows.
        click(select, R.id.tvBoostMode);
        assertEquals(1, ((ViewPager) select.findViewById(R.id.vpBoostModes)).getCurrentItem());
        assertEquals("3x", text(select, R.id.tvBoostMode));
        assertEquals(View.GONE, select.findViewById(R.id.cbInstruction3).getVisibility());
        // Select saves the page's mode and finishes. The still-open optimize screen then shows the
        // new mode in its button.
        click(select, R.id.btnSelectMode);
        assertEquals("3x", AppPref.getInstance(app).getValue(StaticData.SELECTED_BOOST_MODE, ""));
        assertTrue(select.isFinishing());
        assertEquals("3x Mode", text(optimize, R.id.btnMode));
    }

    @Test
    public void customPageSettingsAreWhatACustomRunApplies() {
        // Installs the running apps the optimize list shows, among them Maps and com.example.mail.
        OptimizeTest.installRunningApps();
        // AsyncTasks then run inline on the calling thread, so their results are ready without
        // waiting.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Writes the flattened component that StaticUtils.isForceStopServiceEnabled parses, so the
        // force-stop service counts as enabled.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + ForceStopService.class.getName());

        BoostModeSelectionActivity select = Robolectric.buildActivity(BoostModeSelectionActivity.class).setup().get();
        ((ViewPager) select.findViewById(R.id.vpBoostModes)).setCurrentItem(3);
        // After idling on page index 3, the custom page, its icon shows and cbInstruction3 is
        // checked.
        idle();
        assertEquals(View.VISIBLE, select.findViewById(R.id.ivBoostMode).getVisibility());
        assertTrue(((CheckBox) select.findViewById(R.id.cbInstruction3)).isChecked());
        View page = CustomModeFragment.Companion.getFragment().getView();
        // One tap on the Wi-Fi row; the run below ends with Wi-Fi off.
        page.findViewById(R.id.llWifi).performClick();
        page.findViewById(R.id.llMode).performClick(); // silent -> normal
        page.findViewById(R.id.llMode).performClick(); // normal -> vibrate
        page.findViewById(R.id.llTimeout).performClick(); // 1 min -> 2 min
        page.findViewById(R.id.llTimeout).performClick(); // 2 min -> 5 min
        // Each click writes CUSTOM_KILL_BACKGROUND_APPS at once: the first stores false, and the
        // second restores it before selecting.
        click(select, R.id.cbInstruction2);
        assertFalse(AppPref.getInstance(app).getValue(StaticData.CUSTOM_KILL_BACKGROUND_APPS, true));
        click(select, R.id.cbInstruction2);
        click(select, R.id.btnSelectMode);
        assertEquals("Custom", AppPref.getInstance(app).getValue(StaticData.SELECTED_BOOST_MODE, ""));

        // A new optimize screen reads the stored Custom mode and the custom page's settings.
        OptimizeTimeActivity optimize = Robolectric.buildActivity(OptimizeTimeActivity.class).setup().get();
        idle();
        assertEquals("Custom Mode", text(optimize, R.id.btnMode));
        RecyclerView list = optimize.findViewById(R.id.rvBackgroundApps);
        View maps = null;
        // Finds the Maps row by its name among the rows currently laid out.
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.tvAppName)).getText().equals("Maps"))
                maps = list.getChildAt(i);
        // In Custom mode the app rows offer a selection checkbox.
        assertEquals(View.VISIBLE, maps.findViewById(R.id.cbAppSelect).getVisibility());
        maps.performClick(); // Maps is not force-stopped
        list.getAdapter().notifyDataSetChanged(); // the rows are bound again, as scrolling does

        // Runs the optimization as OptimizeTest does; with AsyncTasks inline, the settings are
        // applied before the asserts.
        OptimizeTest.optimize(optimize);
        assertFalse(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        assertEquals(AudioManager.RINGER_MODE_VIBRATE,
                ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getRingerMode());
        // Five minutes, the timeout chosen on the custom page, is 300000 ms.
        assertEquals(300000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));
        // Force-stopping opens each selected app's details page. Only com.example.mail is opened,
        // and nothing follows, because Maps was deselected.
        Intent details = shadowOf(optimize).getNextStartedActivity();
        assertEquals("package:com.example.mail", details.getDataString());
        assertNull(shadowOf(optimize).getNextStartedActivity());
    }

    @Test
    public void belowAndroid6TheModeIsSavedWithoutAnyAccess() {
        BoostModeSelectionActivity select = Robolectric.buildActivity(BoostModeSelectionActivity.class).setup().get();
        // SDK_INT is changed by reflection to Android 5.1; the finally block restores it so later
        // tests see the real level.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            click(select, R.id.btnSelectMode);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // With no access check, the first page's mode, 2x, is stored and the screen closes.
        assertEquals("2x", AppPref.getInstance(app).getValue(StaticData.SELECTED_BOOST_MODE, ""));
        assertTrue(select.isFinishing());
    }

    @Test
    public void selectWithoutAnAccessStoresNothing() {
        // With overlay access missing, select opens the overlay settings screen instead of storing
        // anything.
        ShadowSettings.setCanDrawOverlays(false);
        BoostModeSelectionActivity select = Robolectric.buildActivity(BoostModeSelectionActivity.class).setup().get();
        click(select, R.id.btnSelectMode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(select).getNextStartedActivity().getAction());

        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(false);
        // With overlay granted but Do Not Disturb access denied, a dialog explains the need first,
        // and Allow opens the policy access settings.
        click(select, R.id.btnSelectMode);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Allow Do Not Disturb access so that boost modes can change the ringer mode.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
                shadowOf(select).getNextStartedActivity().getAction());

        // 5x needs the accessibility service as well.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(true);
        ((ViewPager) select.findViewById(R.id.vpBoostModes)).setCurrentItem(2);
        // On the 5x page, index 2, the earlier accesses are granted, but this test never enables
        // the accessibility service. A dialog appears, and Deny shows a toast.
        click(select, R.id.btnSelectMode);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("Permission denied: this mode needs it", ShadowToast.getTextOfLatestToast());
        // Across all three refusals nothing was stored and the screen stays open.
        assertEquals("", AppPref.getInstance(app).getValue(StaticData.SELECTED_BOOST_MODE, ""));
        assertFalse(select.isFinishing());
    }
}
