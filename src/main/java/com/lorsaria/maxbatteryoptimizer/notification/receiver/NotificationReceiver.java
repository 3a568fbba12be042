/*
 * Posts the app's reminder notification when a network is available, and otherwise defers it by
 * registering a ConnectionReceiver, which posts it once connectivity returns. The
 * connectionReceiver field tracks that pending listener, so one instance registers at most one
 * listener at a time and removes it if a later broadcast finds the network back.
 */
package com.lorsaria.maxbatteryoptimizer.notification.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.lorsaria.maxbatteryoptimizer.R;
import com.lorsaria.maxbatteryoptimizer.application.BaseApplication;
import com.lorsaria.maxbatteryoptimizer.utils.StaticUtils;

public class NotificationReceiver extends BroadcastReceiver {
    String channelId = null;
    public BroadcastReceiver connectionReceiver;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (((BaseApplication) context.getApplicationContext()).isNetworkAvailable()) {

            channelId = context.getPackageName().concat("ANDROID");
            Intent splashIntent = StaticUtils.createSplashIntent(context);

            String title = context.getResources().getString(R.string.app_name);
            String content = context.getResources().getString(R.string.notification_description);
            StaticUtils.showNotification(context, channelId, ((BaseApplication) context.getApplicationContext()).generateId(),
                    title, content, splashIntent);

            // A reminder was just posted directly, so a listener still waiting from an earlier
            // offline broadcast is removed to avoid a second notification.
            if (connectionReceiver != null) {
                context.unregisterReceiver(connectionReceiver);
                connectionReceiver = null;
            }

        } else {
            // Skipped when a listener is already pending, so repeated offline broadcasts do not
            // stack listeners.
            if (connectionReceiver == null) {


                connectionReceiver = new ConnectionReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                // Both connectivity and Wi-Fi state actions go into one filter, so either kind of
                // change wakes the listener.
                context.getApplicationContext().registerReceiver(connectionReceiver, filter);

            }

        }
    }

}
