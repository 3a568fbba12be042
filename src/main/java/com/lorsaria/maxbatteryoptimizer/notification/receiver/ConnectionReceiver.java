/*
 * Listens for connectivity or Wi-Fi state changes and, once the application reports a network,
 * posts the app's reminder notification and stops listening. A broadcast that arrives while the
 * device is still offline is ignored, so the receiver stays registered and waits for the next
 * change.
 */
package com.lorsaria.maxbatteryoptimizer.notification.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorsaria.maxbatteryoptimizer.R;
import com.lorsaria.maxbatteryoptimizer.application.BaseApplication;
import com.lorsaria.maxbatteryoptimizer.utils.StaticUtils;

public class ConnectionReceiver extends BroadcastReceiver {
    String channelId = null;

    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // Both registered actions can fire while the device is still offline, for example when
        // Wi-Fi is switched on but not yet connected, so the check is repeated here.
        if (((BaseApplication) context.getApplicationContext()).isNetworkAvailable()) {
            channelId = context.getPackageName().concat("ANDROID");
            Intent splashIntent = StaticUtils.createSplashIntent(context);
            String title = context.getResources().getString(R.string.app_name);
            String content = context.getResources().getString(R.string.notification_description);
            StaticUtils.showNotification(context, channelId, ((BaseApplication) context.getApplicationContext()).generateId(),
                    title, content, splashIntent);
            // Posted once: NotificationReceiver registered this listener for one reminder.
            context.unregisterReceiver(this);


        }
    }

}
