/*
 * Relays a power-connected broadcast to the battery statistics service by setting its charging
 * flag to true, so battery rows stored afterwards carry that flag. The receiver keeps the service
 * passed to its constructor, and that service registers it in code.
 */
package com.lorsaria.maxbatteryoptimizer.notification.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorsaria.maxbatteryoptimizer.notification.service.WatchBatteryStatsService;
import com.lorsaria.maxbatteryoptimizer.utils.logger.CustomLog;

/**
 * This {@link BroadcastReceiver} class is triggered when a charger is plugged in.
 */
public class ChargerPluggedReceiver extends BroadcastReceiver {

    /**
     * Set once by the constructor and used on every broadcast to reach the service's charging
     * flag.
     */
    private WatchBatteryStatsService watchBatteryStatsService = null;

    public ChargerPluggedReceiver(WatchBatteryStatsService watchBatteryStatsService) {
        this.watchBatteryStatsService = watchBatteryStatsService;
    }

    private final String TAG = ChargerPluggedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        CustomLog.logError(TAG, "An external power supply was plugged in!");
        // Only the flag changes here; nothing is written to the table until the next
        // battery-changed broadcast builds a row with it.
        watchBatteryStatsService.insertPowerSupplyChangeEvent(true);
    }
}
