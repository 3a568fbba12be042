package com.lorsaria.maxbatteryoptimizer.notification.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.lorsaria.maxbatteryoptimizer.notification.service.WatchBatteryStatsService;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * This {@link BroadcastReceiver} class is triggered anytime the battery changes,
 * and we use its purpose for saving values about battery.
 */
public class BatteryModifyReceiver extends BroadcastReceiver {

    /**
     * health, capacity and temperature are static, so every instance shares them, and
     * getInitialBatteryStats overwrites them on each broadcast.
     */
    private static int health = 0;

    private double voltage;
    private static int capacity = 0;
    private static float temperature = 0;
    private WatchBatteryStatsService watchBatteryStatsService = null;

    /**
     * The service must be non-null; onReceive calls it on every battery broadcast.
     */
    public BatteryModifyReceiver(WatchBatteryStatsService watchBatteryStatsService) {
        this.watchBatteryStatsService = watchBatteryStatsService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // A missing level extra gives -1, which is passed through to the stats row unchanged.
        int currentLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        // This is the raw value in tenths of a degree Celsius, and it is what gets stored, not the
        // static temperature.
        int currentTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);

        // This must run before the scaling below, because that step reads the capacity written
        // here.
        getInitialBatteryStats(context);

        if (capacity != 0) {
            // Example: capacity 4000 at level 50 gives 4000 * 0.5 / 100 = 20, rounded to 20, times
            // 2 = 40. A capacity of 0 stays 0.
            capacity = (int) (Math.round(capacity * ((double) currentLevel / 100.0) / 100.0) * 2);
        }

        // EXTRA_VOLTAGE is in millivolts. For example, 4123 becomes 4.123 here and 4.1 after the
        // "#.#" format below, with a decimal point whatever the device's locale, so it parses
        // back. A missing extra yields 0.0.
        float fVol = (float) (intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) * 0.001);
        DecimalFormat decimalFormat = new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US));

        voltage = Double.valueOf(decimalFormat.format(fVol));

        watchBatteryStatsService.insertBatteryStatsValue(watchBatteryStatsService.getPowerStatus(), currentLevel, currentTemperature, health, capacity, voltage);
    }

    /**
     * Gets battery statistics, when a broadcast is received, to put in the
     * battery database, each time the battery is updated.
     *
     * @param contextVal Context value through which to communicate with the OS
     */
    private static void getInitialBatteryStats(Context contextVal) {
        // A null receiver returns the sticky ACTION_BATTERY_CHANGED intent without registering
        // anything.
        Intent batteryStatus = contextVal.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int healthInt = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD);

        // Health codes map to fixed scores. Unknown codes and a missing extra both give 50.
        switch (healthInt) {
            case BatteryManager.BATTERY_HEALTH_COLD:
                health = 75;
                break;
            case BatteryManager.BATTERY_HEALTH_DEAD:
                health = 25;
                break;
            case BatteryManager.BATTERY_HEALTH_GOOD:
                health = 50;
                break;
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                health = 90;
                break;
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                health = 35;
                break;
            default:
                health = 50;
        }
        temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
        // The value is in tenths of a degree, so 312 becomes 31.2 and a missing extra becomes
        // -0.1.
        temperature /= 10.0F;

        capacity = getBatteryCapacity(contextVal);
    }

    /**
     * Gets the "real" battery design capacity (as in, the regular designated Mah for the batter of the device,
     * as is written on the battery itself).
     *
     * @param contextVal context from where the function is called
     * @return Battery capacity in milliampere hours.
     */
    private static int getBatteryCapacity(Context contextVal) {
        // If construction fails, manager stays null, the invoke below throws, and the method
        // returns 0.
        Object manager = null;
        try {
            Class<?> clazz = Class.forName("com.android.internal.os.PowerProfile");
            Constructor<?> cons = clazz.getConstructor(Context.class);
            manager = cons.newInstance(contextVal);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int capacityVal = 0;
        try {
            Class<?> clazz = Class.forName("com.android.internal.os.PowerProfile");
            Method method = clazz.getMethod("getAveragePower", String.class);
            // Any reflection failure is logged and leaves capacityVal at 0.
            Double value = (Double) method.invoke(manager, "battery.capacity");
            capacityVal = (int) value.doubleValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return capacityVal;
    }
}
