/*
 * Collects stateless helpers for screen size, connectivity, service and package checks, settings
 * navigation and notifications. Only loadScreenSize keeps state, in two public static fields that
 * other code reads. The accessibility check parses the same secure setting the boost mode test
 * writes to enable the force-stop service. createSplashIntent yields an intent fit for
 * showNotification's tap action.
 */
package com.lorsaria.maxbatteryoptimizer.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;

import com.lorsaria.maxbatteryoptimizer.R;
import com.lorsaria.maxbatteryoptimizer.activities.SplashActivity;
import com.lorsaria.maxbatteryoptimizer.application.BaseApplication;
import com.lorsaria.maxbatteryoptimizer.services.ForceStopService;

import java.util.List;

public class StaticUtils {

    /**
     * Both stay 0 until loadScreenSize runs. They then hold the pixel size for the orientation at
     * that call, and later rotation does not update them.
     */
    public static int screenWidth;
    public static int screenHeight;

    public static void loadScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    public static boolean isInternetConnected(Context context) {
        // Requires the application object to be a BaseApplication; otherwise the cast throws
        // ClassCastException.
        return ((BaseApplication) context.getApplicationContext()).isNetworkAvailable();
    }

    /**
     * True when the user has turned on this app's ForceStopService in the accessibility settings.
     */
    public static boolean isForceStopServiceEnabled(Context context) {
        // The setting lists enabled services as flattened component names (package, slash, class)
        // separated by colons. It is null when none were ever enabled.
        String enabledServices = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabledServices == null) {
            return false;
        }
        ComponentName service = new ComponentName(context, ForceStopService.class);
        for (String enabled : enabledServices.split(":")) {
            // unflattenFromString returns null for a malformed entry, and equals(null) is false,
            // so bad entries are skipped instead of throwing. Comparing ComponentNames rather than
            // strings also matches the short form whose class starts with a dot.
            if (service.equals(ComponentName.unflattenFromString(enabled))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // Integer.MAX_VALUE asks for every running service. Matching is by class name only;
            // the package of the running service is not compared.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isSystemApp(PackageManager pm, String packageName) {
        try {
            // FLAG_SYSTEM is one bit of flags, so it is tested with a mask. An unknown or
            // uninstalled package counts as not a system app.
            return (pm.getApplicationInfo(packageName, 0).flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openAppSettings(Activity activity, int requestCode) {
        // The "package:<name>" URI opens this app's own details page, and the outcome returns
        // through onActivityResult with requestCode.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the splash in a fresh task; NEW_TASK also lets a service or receiver start it.
     */
    public static Intent createSplashIntent(Context context) {
        Intent intent = new Intent(context, SplashActivity.class);
        // CLEAR_TASK takes effect only together with NEW_TASK. It removes any activities already
        // in the app's task, so the splash becomes its root.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * Posts a notification on the given channel whose tap starts the given intent.
     */
    public static void showNotification(Context context, String channelId, int notificationId,
                                        String title, String content, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are needed from Android 8. Creating a channel with an existing id does not
            // duplicate it, so this can run on every call; the channel is named after the app.
            manager.createNotificationChannel(new NotificationChannel(channelId,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The notification id doubles as the request code, so different notifications keep
        // separate pending intents. FLAG_UPDATE_CURRENT replaces the extras when the same id is
        // reused.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Auto-cancel removes the notification once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // Posting again with an id that is already shown replaces that notification rather than
        // adding one.
        manager.notify(notificationId, builder.build());
    }
}
