package com.lorsaria.maxbatteryoptimizer.helpers;

import android.os.Bundle;

/**
 * @description This is the the resulting
 * class from the the Estimation Algorithm
 * Which is a wrapper.
 */

public class ResultClass {


  /**
   * Hours and minutes are derived from totalMinutes once, at construction.
   */
  private final int totalMinutes;
  private final int batteryLevel;
  private final boolean charging;
  private final boolean valid;
  private final int remainingHours;
  private final int remainingMinutes;


  /**
   * @description This constructor denotes an invalid/unavailable result
   */

  public ResultClass() {
    // An invalid result sets every number to -1.
    this.totalMinutes = -1;
    this.batteryLevel = -1;
    this.charging = false;
    this.valid = false;
    this.remainingHours = -1;
    this.remainingMinutes = -1;

  }


  /**
   * @description This constructor denotes a valid result
   *
   * @param minutes        total minutes left
   * @param batteryLevel   battery level at the time of estimate
   * @param charging       whether the battery is charging at the time
   *                       of estimation
   */

  public ResultClass(int minutes, int batteryLevel, boolean charging) {

    this.totalMinutes = minutes;
    this.batteryLevel = batteryLevel;
    this.charging = charging;
    this.valid = true;
    // Example: 135 minutes gives 2 hours and 15 minutes. Zero or negative totals give 0 hours, so
    // -1 leaves remainingMinutes at -1.
    this.remainingHours = (this.totalMinutes > 0 ? (int) Math.floor(this.totalMinutes / 60.0) : 0);
    this.remainingMinutes = this.totalMinutes - this.remainingHours * 60;

  }


  // Getters


  public int getBatteryLevel() {
    return this.batteryLevel;
  }

  public int getTotalMinutes() {
    return this.totalMinutes;
  }

  public int getRemainingHours() {
    return this.remainingHours;
  }

  public int getRemainingMinutes() {
    return this.remainingMinutes;
  }


  // Bundle Helpers


  public static ResultClass fromBundle(Bundle bundle) {

    // Missing keys read as false or 0, so an empty bundle yields the invalid result.
    // remainingHours and remainingMinutes are not read back; the constructor recomputes them.
    final boolean charging = bundle.getBoolean("charging");
    final boolean isValid = bundle.getBoolean("isValid");
    final int batteryLevel = bundle.getInt("level", 0);
    final int totalMinutes = bundle.getInt("minutes", 0);

    return isValid ? new ResultClass(totalMinutes, batteryLevel, charging) : new ResultClass();

  }

  public Bundle toBundle() {
    final Bundle resultBundle = new Bundle();
    resultBundle.putBoolean("charging", charging);
    resultBundle.putBoolean("isValid", valid);
    resultBundle.putInt("level", batteryLevel);
    resultBundle.putInt("minutes", totalMinutes);
    resultBundle.putInt("remainingHours", remainingHours);
    resultBundle.putInt("remainingMinutes", remainingMinutes);
    return resultBundle;
  }

}
