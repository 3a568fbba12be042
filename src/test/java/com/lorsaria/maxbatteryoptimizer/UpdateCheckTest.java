/*
 * Tests the update check against the local store server. Each test publishes a version and date
 * for a package, runs UpdateChecker through check or through the home screen, and reads the
 * outcome. setUp fetches the installed PackageInfo again for every test, so a test may change its
 * package name or last update time without affecting the others. tearDown waits for outstanding
 * HTTP calls so that a late answer cannot reach the next test.
 */
package com.lorsaria.maxbatteryoptimizer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.lorsaria.maxbatteryoptimizer.activities.StartActivity;
import com.lorsaria.maxbatteryoptimizer.checkupdate.UpdateChecker;
import com.lorsaria.maxbatteryoptimizer.utils.TimeUtils;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The update check reads the store's details page and reports through VersionCall.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private PackageInfo packageInfo;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.startServers();
        packageInfo = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.awaitCalls();
    }

    @Test
    public void homeScreenOffersTheStorePageForANewerVersion() throws Exception {
        // 'Varies with device' gives no version number to compare, so the store's date has to
        // decide.
        TestSupport.storeServer.publish(packageInfo.packageName, "Varies with device", "December 1, 2026");
        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The dialog appears only after the server answers on another thread, so the test polls
        // for it.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("A newer version is in the store.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store;
        // Other activities may have been started before the store page, so intents are skipped
        // until the ACTION_VIEW one.
        do {
            store = shadowOf(home).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(store.getAction()));
        assertEquals("market://details?id=" + packageInfo.packageName, store.getDataString());
    }

    @Test
    public void versionsAndDatesDecideWhetherAnUpdateIsNeeded() throws Exception {
        TestSupport.storeServer.publish(packageInfo.packageName, "1.1.2", "December 1, 2026");
        // The store has the installed 1.1.2, so no update is needed; after that, 1.2.0 is newer
        // and needs one.
        assertEquals("false 1.1.2", check(packageInfo));
        TestSupport.storeServer.publish(packageInfo.packageName, "1.2.0", "December 1, 2026");
        assertEquals("true 1.2.0", check(packageInfo));
        // installed 1.1.2 is newer, though the store's last segment is longer
        TestSupport.storeServer.publish(packageInfo.packageName, "1.0.10", "December 1, 2026");
        // Compared segment by segment, 1.0.10 against 1.1.2 is decided at the second segment, 0
        // against 1, before 10 and 2 are reached.
        assertEquals("false 1.0.10", check(packageInfo));

        TestSupport.storeServer.publish(packageInfo.packageName, "Varies with device", "December 1, 2026");
        // The installed update time, November 30, is older than the store's December 1, so an
        // update is needed; December 2 is newer, so none is. The second part shows updateTime,
        // here 0, because latestVersion comes back empty.
        packageInfo.lastUpdateTime = TimeUtils.parseDateToMillis("2026-11-30");
        assertEquals("true 0", check(packageInfo));
        packageInfo.lastUpdateTime = TimeUtils.parseDateToMillis("2026-12-02");
        assertEquals("false 0", check(packageInfo));
    }

    @Test
    public void failuresAreReportedByName() throws Exception {
        // The store server does not know this package, so the check reports the Unpublished label.
        packageInfo.packageName = "com.example.unpublished";
        assertEquals("false Unpublished", check(packageInfo));
        // reset points the store URL at the closed port, so the same check now fails as
        // NetworkError.
        TestSupport.reset();
        assertEquals("false NetworkError", check(packageInfo));
    }

    /** updateNeeded, then the version, or the error label where the check failed. */
    private static String check(PackageInfo packageInfo) throws InterruptedException {
        // The callback may run on another thread, so the result goes through an atomic reference.
        AtomicReference<String> result = new AtomicReference<>();
        new UpdateChecker(RuntimeEnvironment.getApplication()).checkForUpdate(packageInfo,
                (info, latestVersion, updateTime, updateNeeded) ->
                        result.set(updateNeeded + " " + (latestVersion.isEmpty() ? updateTime : latestVersion)));
        // Polls for about five seconds at most, idling the main looper so that a callback posted
        // there runs.
        TestSupport.waitFor(() -> result.get() != null);
        return result.get();
    }
}
