/*
 * Robolectric tests for the path from SplashActivity to StartActivity, run on the paused main
 * looper with no active network. Each test builds the splash, moves the looper clock forward so
 * its delayed step fires, and then answers the storage request by calling
 * onRequestPermissionsResult directly. The cases covered are a grant, a back press before the
 * delay ends, and a denial that passes through the rationale dialog, app settings and a second
 * dialog. The qualifiers fix a 360 by 640 dp xhdpi screen, and native graphics mode makes the
 * drawn picture real pixels.
 */
package com.lorsaria.maxbatteryoptimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.lorsaria.maxbatteryoptimizer.activities.SplashActivity;
import com.lorsaria.maxbatteryoptimizer.activities.StartActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start: the splash, offline, waits 3 s, asks for storage, and opens the home
 * screen once.
 * Also the README's start command: it leaves a picture of the home screen in target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchTest {

    /**
     * Clears the state that TestSupport manages before each test, so nothing carries over from an
     * earlier test.
     */
    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void splashOpensHomeOnceStorageIsAllowed() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        // A null active network makes the splash take its offline path.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        assertEquals("Version 1.1.2", ((TextView) splash.findViewById(R.id.tvAppVersion)).getText().toString());

        // Moving the clock 3 seconds forward lets the splash's delayed step run. Before that, no
        // permission request exists.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Robolectric records the permission request as a started activity with this action.
        // Reading it here also removes it from the queue.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());
        // The queue is now empty, so the home screen is not opened before the permission answer
        // arrives.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // The shadow application also gets the grant, so any later permission check agrees with
        // the result array passed below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Another 15 seconds of clock time starts nothing more, so no delayed task opens the home
        // screen a second time.
        shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.SECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());

        // StartActivity is built from the exact intent the splash sent, so any extras it carries
        // come along.
        StartActivity start = Robolectric.buildActivity(StartActivity.class, home).setup().get();
        // Draining the looper runs posted work first, so the screen is settled when it is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        // The path is relative to the working directory. FileOutputStream throws if the target
        // directory does not exist.
        savePicture(start, new File("target/home.png"));
    }

    @Test
    public void leavingTheSplashEarlyOpensNothing() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Storage is granted up front, so only the delay stands between the splash and the home
        // screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        controller.get().onBackPressed();
        // The splash goes through a full teardown while its delayed step is still pending. The 15
        // seconds of clock time after it must not start anything from the destroyed activity.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.SECONDS);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void deniedStorageShowsTheRationaleThatOpensAppSettingsOrGoesOnWithout() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // Drops the recorded permission-request entry, so the read at the end of the test sees
        // only the home intent.
        shadowOf(splash).getNextStartedActivity();

        // A denial shows an AlertDialog rationale. Its positive button opens the app's settings
        // screen for a result.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // The settings screen is started with the permission request code, so its result comes
        // back under the same code.
        assertEquals(request.requestCode, settings.requestCode);

        // Coming back from settings with RESULT_CANCELED brings up another dialog. Its negative
        // button goes on to the home screen without storage access.
        shadowOf(splash).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StartActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    private static void savePicture(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. createBitmap throws on a width or
        // height of zero, so the activity must be laid out before this runs.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
