/*
 * Robolectric tests that drive the home screen and the screens it opens, with native graphics so
 * that icon tints can be read back as pixels. Each test starts offline after TestSupport.reset,
 * builds an activity and clicks views by id through click. That helper idles the main looper and
 * returns the next started intent, which the test then checks, along with a TextView's text or
 * whether an icon's centre pixel has the primary color. Battery info and power settings are fed
 * through sticky and plain broadcasts and the shadowed system services. The looper is idled after
 * each of these so that receivers run before the asserts.
 */
package com.lorsaria.maxbatteryoptimizer;

import static android.os.BatteryManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorsaria.maxbatteryoptimizer.activities.*;
import com.lorsaria.maxbatteryoptimizer.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The home screen's links and the screens it opens: battery info, power settings, exit, policy, licences. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void offline() {
        TestSupport.reset();
        // Clearing the active network makes every test start offline, on top of the reset of
        // preferences, click debouncing and server addresses.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void homeOpensEachScreen() {
        // The stored data file supplies the privacy URL that the policy link passes on as its url
        // extra; the category list is left empty.
        FileUtils.writeDataFile(app, "{\"privacyUrl\":\"http://ads.example/privacy.html\",\"data\":[{\"adsOfThisCategory\":[]}]}");
        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Each row pairs a clickable view id with the activity it must start. The policy row comes
        // last so that started still holds its intent for the url check after the loop.
        Object[][] links = {{R.id.llOptimizeNow, OptimizeTimeActivity.class}, {R.id.click_target, BatteryInfoActivity.class},
                {R.id.tvInfoText, PowerSettingsActivity.class}, {R.id.textView, LicenseDetailActivity.class},
                {R.id.rlPolicy, PrivacyPolicyActivity.class}};
        Intent started = null;
        for (Object[] link : links) {
            started = click(home, (Integer) link[0]);
            assertEquals(((Class<?>) link[1]).getName(), started.getComponent().getClassName());
        }
        assertEquals("http://ads.example/privacy.html", started.getStringExtra("url"));
        // Rating does not start one of the app's activities; it opens the store page through a
        // market URI with ACTION_VIEW.
        Intent rate = click(home, R.id.ivRateApp);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.lorsaria.maxbatteryoptimizer", rate.getDataString());
        // Back on the home screen starts ExitActivity instead of simply finishing.
        home.onBackPressed();
        assertEquals(ExitActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exitYesClosesTheApp() {
        ExitActivity exit = Robolectric.buildActivity(ExitActivity.class).setup().get();
        // The intent that click returns is ignored here; only the finishing state is checked.
        click(exit, R.id.btnYes);
        assertTrue(exit.isFinishing());
    }

    @Test
    public void policyAndLicencesLoadTheirPages() {
        // The policy screen loads whatever URL the url extra names.
        Intent policy = new Intent(app, PrivacyPolicyActivity.class).putExtra("url", "http://ads.example/privacy.html");
        Activity page = Robolectric.buildActivity(PrivacyPolicyActivity.class, policy).setup().get();
        assertEquals("http://ads.example/privacy.html", shadowOf((WebView) page.findViewById(R.id.wvAll)).getLastLoadedUrl());
        // The licence screen is built without extras, yet it loads the bundled asset page, and its
        // toolbar shows no title.
        page = Robolectric.buildActivity(LicenseDetailActivity.class).setup().get();
        assertEquals("file:///android_asset/license/licenses.html",
                shadowOf((WebView) page.findViewById(R.id.wvAll)).getLastLoadedUrl());
        assertTrue(TextUtils.isEmpty(((Toolbar) page.findViewById(R.id.tbMain)).getTitle()));
    }

    @Test
    public void batteryInfoShowsTheBatteryBroadcast() {
        // The level shown, 87 %, comes from BatteryManager's capacity property, since the
        // broadcast below carries no level extra.
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BATTERY_PROPERTY_CAPACITY, 87);
        // Sent sticky, so the activity built afterwards still receives it. Temperature is in
        // tenths of a degree and voltage in millivolts: 312 shows as 31.2 °C and 4123 as 4.1 V.
        app.sendStickyBroadcast(battery(BATTERY_PLUGGED_AC, BATTERY_HEALTH_OVERHEAT)
                .putExtra(EXTRA_TEMPERATURE, 312).putExtra(EXTRA_VOLTAGE, 4123).putExtra(EXTRA_TECHNOLOGY, "Li-ion"));
        Activity info = Robolectric.buildActivity(BatteryInfoActivity.class).setup().get();
        // Receivers run on the main looper, so it is idled before any text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("31.2 °C", text(info, R.id.tvTemperature));
        assertEquals("4.1 V", text(info, R.id.tvVoltage));
        assertEquals("87 %", text(info, R.id.tvLevel));
        assertEquals("AC charger", text(info, R.id.tvPowerSource));
        assertEquals("Overheat", text(info, R.id.tvHealth));
        // Capacity is only checked for its shape, because this test sets no value for it.
        assertTrue(text(info, R.id.tvCapacity).matches("\\d+ mAh"));
        assertEquals("Li-ion", text(info, R.id.tvTechnology));

        // the other sources and health names; no plugged or health extra reads as not plugged and good
        Object[][] cases = {{BATTERY_PLUGGED_USB, BATTERY_HEALTH_COLD, "USB", "Cold"},
                {BATTERY_PLUGGED_WIRELESS, BATTERY_HEALTH_DEAD, "Wireless", "Dead"},
                {0, BATTERY_HEALTH_OVER_VOLTAGE, "Not plugged", "Over voltage"},
                {0, BATTERY_HEALTH_UNSPECIFIED_FAILURE, "Not plugged", "Unspecified failure"},
                {0, BATTERY_HEALTH_UNKNOWN, "Not plugged", "Unknown"}, {null, null, "Not plugged", "Good"}};
        // These broadcasts are not sticky; they reach the receiver the activity already
        // registered.
        for (Object[] c : cases) {
            app.sendBroadcast(battery((Integer) c[0], (Integer) c[1]));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(c[2], text(info, R.id.tvPowerSource));
            assertEquals(c[3], text(info, R.id.tvHealth));
        }
        // The broadcasts in the loop carried no temperature, yet the shown temperature is still
        // 31.2 °C.
        assertEquals("31.2 °C", text(info, R.id.tvTemperature));
    }

    @Test
    public void powerSettingsToggleTheSettingsAndTheirIcons() {
        ContentResolver resolver = app.getContentResolver();
        // A 30-minute timeout (1800000 ms) as the starting point that the timeout row steps away
        // from below.
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 1800000);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi on and the ringer normal before the screen is built, so the first icons and the
        // ringer cycle start from a known state.
        wifi.setWifiEnabled(true);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        Activity power = Robolectric.buildActivity(PowerSettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // An enabled setting draws its icon in the primary color; tinted reads this from the
        // icon's centre pixel.
        assertTrue(tinted(power, R.id.ivWifi));

        // The Wi-Fi row toggles the setting: enabled Wi-Fi goes off, and the icon loses its tint
        // at once.
        click(power, R.id.llWifi);
        assertFalse(wifi.isWifiEnabled());
        assertFalse(tinted(power, R.id.ivWifi));
        // A Wi-Fi state broadcast on its own retints the icon, even though the WifiManager was
        // left disabled.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tinted(power, R.id.ivWifi));

        // Bluetooth was never enabled in this test, so one click turns it on and tints its icon.
        click(power, R.id.llBluetooth);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(tinted(power, R.id.ivBluetooth));
        // Brightness switches to automatic mode and rotation to auto-rotate (1), and each icon is
        // tinted as well.
        click(power, R.id.llBrightness);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertTrue(tinted(power, R.id.ivBrightness));
        click(power, R.id.llRotate);
        assertEquals(1, Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0));
        assertTrue(tinted(power, R.id.ivRotate));

        // Each click on the ringer row moves one step: normal to vibrate, vibrate to silent,
        // silent back to normal.
        for (int mode : new int[]{AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_NORMAL}) {
            click(power, R.id.llMode);
            assertEquals(mode, audio.getRingerMode());
        }
        // From the 30-minute start, the first click sets 15000 ms and the second sets 30000 ms.
        for (int timeout : new int[]{15000, 30000}) {
            click(power, R.id.llTimeout);
            assertEquals(timeout, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 0));
        }

        // GPS, data and airplane mode are not changed by the app; their rows only open the
        // matching system settings screens.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, click(power, R.id.llGps).getAction());
        assertEquals(Settings.ACTION_SETTINGS, click(power, R.id.llData).getAction());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // a network connected
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tinted(power, R.id.ivData));
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, click(power, R.id.llAirplane).getAction());
        // Airplane mode reads as off until an airplane-mode broadcast with state true arrives;
        // only then is its icon tinted.
        assertFalse(tinted(power, R.id.ivAirplane));
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tinted(power, R.id.ivAirplane));
    }

    /**
     * Builds a battery-changed intent. When plugged is null, neither extra is added, which the
     * screen shows as not plugged with good health.
     */
    private static Intent battery(Integer plugged, Integer health) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        if (plugged != null) {
            intent.putExtra(EXTRA_PLUGGED, plugged).putExtra(EXTRA_HEALTH, health);
        }
        return intent;
    }

    /** Clicks the view and returns the activity it started, if any. */
    private static Intent click(Activity activity, int id) {
        // Idling after the click lets posted work run, ButterKnife's re-enabling of clicks
        // included. If nothing was started, getNextStartedActivity then returns null.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Whether the icon is drawn in the primary color (the tint) rather than its own. */
    private static boolean tinted(Activity activity, int id) {
        View icon = activity.findViewById(id);
        // The icon is drawn into an ARGB bitmap of its laid-out size; createBitmap throws if the
        // view has zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
        icon.draw(new Canvas(bitmap));
        // Only the centre pixel is compared, as an exact ARGB match with colorPrimary, so the icon
        // must cover the centre in both states.
        return bitmap.getPixel(icon.getWidth() / 2, icon.getHeight() / 2) == ContextCompat.getColor(activity, R.color.colorPrimary);
    }
}
