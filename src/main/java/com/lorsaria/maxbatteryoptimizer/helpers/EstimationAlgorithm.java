/*
 * Estimates remaining battery minutes by combining the first stored battery-stats row with a fresh
 * reading of the current battery state. estimateRemainingTime first calls updateBatteryState,
 * which fills the static fields with level percent, plug state, a health factor and a capacity
 * read through reflection. It then scales the capacity by the stored level, picks a formula by
 * charging state and level, writes the result back to that row and wraps it in a ResultClass. The
 * static fields carry over between calls and are rewritten at the start of each one.
 */
package com.lorsaria.maxbatteryoptimizer.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import com.lorsaria.maxbatteryoptimizer.datalayers.model.BatteryStatsModel;
import com.lorsaria.maxbatteryoptimizer.datalayers.storage.tables.BatteryStatsTable;
import com.lorsaria.maxbatteryoptimizer.utils.logger.CustomLog;

import java.util.List;

/**
 * @description Estimates the remaining battery time from the stored battery stats
 * and the current battery state.
 */
public class EstimationAlgorithm {

  private static final String tag = EstimationAlgorithm.class.getSimpleName();


  /**
   * Starts at -1 and keeps its last value when an older-platform reading has no usable level or
   * scale.
   */
  private static int batteryLevelPercent = -1;
  /**
   * Holds the raw reflected capacity after each update, then is replaced by the scaled value
   * inside estimateRemainingTime.
   */
  private static int batteryCapacity = 0;
  private static int healthFactor = 0;
  private static int chargingState = 0;

  /**
   * Main function
   *
   */
  public static ResultClass estimateRemainingTime(Context context) {

    BatteryStatsTable batteryStatsTable = new BatteryStatsTable(context);
    List<BatteryStatsModel> batteryStatsModels = batteryStatsTable.getBatteryStats();

    // Get current battery information
    updateBatteryState(context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)), context);

    if (batteryStatsModels != null && batteryStatsModels.size() > 0) {

      int level = batteryStatsModels.get(0).getLevel();
      int isCharging = batteryStatsModels.get(0).getIsCharging();
      // Skipped when the capacity lookup failed and returned 0. Example: capacity 3000 at stored
      // level 80 gives 2400.0, then round(24.0) * 2 = 48. The overwrite does not compound, because
      // the next call reads the capacity again.
      if (batteryCapacity != 0) {

        double scaledCapacity = batteryCapacity * (level / 100.0);
        CustomLog.logError(tag, "" + scaledCapacity);
        batteryCapacity = (int) (Math.round(scaledCapacity / 100.0)) * 2;
        CustomLog.logError(tag, "" + batteryCapacity);
      }
      // Voltage times ten, truncated to an int; e.g. 4.2 becomes 42. It is used only in the
      // charging case.
      int voltageDrift = (int) (batteryStatsModels.get(0).getVoltage() * 10.0);
      // remaining check
      int remainingMinutes = 0;
      // isCharging comes from the stored row, not from the fresh plug state. With health factor
      // 50, capacity 48 and 80 percent, the base term is 50*48*80/100 = 1920; charging adds the
      // drift, so voltage 4.2 gives 1962.
      if (isCharging != 0) {
        remainingMinutes = voltageDrift + (healthFactor * batteryCapacity * batteryLevelPercent / 100);
      } else if (batteryLevelPercent > 7) {
        // Only reached above 7 percent, so the divisor is positive. With the values above,
        // (48+50+80)/800 is 0 in integer division, leaving 1920.
        remainingMinutes = (healthFactor * batteryCapacity * batteryLevelPercent / 100) - ((batteryCapacity + healthFactor + batteryLevelPercent) / (batteryLevelPercent * 10));
      } else {
        // At or below 7 percent the base term is doubled; e.g. 5 percent gives 50*48*5/100 = 120,
        // then 240.
        remainingMinutes = (healthFactor * batteryCapacity * batteryLevelPercent / 100) * 2;
      }

      // Stores the estimate on the same row it was computed from, matched by id.
      int updateRemainingTime = batteryStatsTable.updateRemainingTime(remainingMinutes, batteryStatsModels.get(0).getId());
      CustomLog.logError(tag, " rows update : " + updateRemainingTime);
      return new ResultClass(remainingMinutes, level, isCharging != 0);
    } else {
      // With no stored rows, minutes is -1 and the fresh level and plug state are used.
      // ResultClass still marks this result valid, with 0 hours and -1 minutes.
      return new ResultClass(-1, batteryLevelPercent, chargingState != 0);
    }
  }


  //Helper methods

  private static void updateBatteryState(Intent batteryIntent, Context context) {
    // Battery scale (max. value for level)
    int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      BatteryManager batteryManager =
          (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
      // Reads the percent directly, or 0 if the service is unavailable.
      batteryLevelPercent = (batteryManager != null ? batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) : 0);
    } else {
      int instantLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
      // Guards against missing extras and division by zero; e.g. level 150 on scale 200 gives 75.
      if (instantLevel >= 0 && scale > 0) {
        batteryLevelPercent = (instantLevel * 100) / scale;
      }
    }

    // Plugged in (AC, USB or wireless) counts as charging; 0 means on battery
    chargingState = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

    // Battery health
    int health = batteryIntent.getIntExtra(BatteryManager.EXTRA_HEALTH,
        BatteryManager.BATTERY_HEALTH_GOOD);

    // Maps health to the factor used as a multiplier in every formula. Unknown values get the same
    // 50 as good health.
    switch (health) {
      case BatteryManager.BATTERY_HEALTH_GOOD:
        healthFactor = 50;
        break;

      case BatteryManager.BATTERY_HEALTH_OVERHEAT:
        healthFactor = 35;
        break;

      case BatteryManager.BATTERY_HEALTH_DEAD:
        healthFactor = 25;
        break;

      case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
        healthFactor = 90;
        break;

      case BatteryManager.BATTERY_HEALTH_COLD:
        healthFactor = 75;
        break;

      default:
        healthFactor = 50;
        break;
    }

    // Battery temperature (Celsius)
    int temperature = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
    float normalisedTemperature = temperature / 10F;

    // Battery capacity
    batteryCapacity = readBatteryCapacity(context);
  }


  /**
   * Reads the battery capacity value through reflection on a hidden platform class. Any failure in
   * either step is printed and leaves 0. If the instance is null, invoke throws and falls into the
   * same catch.
   */
  private static int readBatteryCapacity(Context context) {


    Object powerProfile = null;

    try {
      powerProfile = Class
          .forName("com.android.internal.os.PowerProfile")
          .getConstructor(Context.class)
          .newInstance(context);
    } catch (Exception e) {
      e.printStackTrace();
    }

    double batteryCapacity = 0;

    try {
      batteryCapacity = (double) Class
          .forName("com.android.internal.os.PowerProfile")
          .getMethod("getAveragePower", java.lang.String.class)
          .invoke(powerProfile, "battery.capacity");
    } catch (Exception e) {
      e.printStackTrace();
    }

    return (int) batteryCapacity;
  }


}
