package com.lorsaria.maxbatteryoptimizer.notification.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorsaria.maxbatteryoptimizer.notification.service.WatchBatteryStatsService;

/**
 * This {@link BroadcastReceiver} class is triggered when the OS has fully booted, and
 * this particular app needs it specifically in order to begin collecting battery statistics as soon as possible.
 */
public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The service registers the battery and charger receivers in its onStartCommand, so
        // collection begins right after boot.
        Intent serviceIntent = new Intent(context, WatchBatteryStatsService.class);
        context.startService(serviceIntent);
    }
}
