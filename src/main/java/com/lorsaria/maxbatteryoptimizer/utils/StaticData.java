/*
 * Holds only string constants. Each value equals its own name except the broadcast action, which
 * carries the package prefix.
 */
package com.lorsaria.maxbatteryoptimizer.utils;

/**
 * Keys of the preferences, extras and broadcasts the app shares between its screens and services.
 */
public class StaticData {

    /**
     * The boost mode tests read back "2x", "3x" and "Custom" under this key. An empty value there
     * means no mode has been selected yet.
     */
    public static final String SELECTED_BOOST_MODE = "SELECTED_BOOST_MODE";
    public static final String LAST_OPTIMIZE_MODE = "LAST_OPTIMIZE_MODE";
    public static final String LAST_OPTIMIZE_TIME_2X = "LAST_OPTIMIZE_TIME_2X";
    public static final String LAST_OPTIMIZE_TIME_3X = "LAST_OPTIMIZE_TIME_3X";
    public static final String LAST_OPTIMIZE_TIME_5X = "LAST_OPTIMIZE_TIME_5X";
    public static final String LAST_OPTIMIZE_TIME_CUSTOM = "LAST_OPTIMIZE_TIME_CUSTOM";
    public static final String USE_USAGE_STATS = "USE_USAGE_STATS";
    public static final String PACKAGES_TO_STOP = "PACKAGES_TO_STOP";
    /**
     * Unlike the other keys, this is qualified with the package, since broadcast actions share one
     * namespace across every app on the device.
     */
    public static final String FORCE_STOP_ACTION = "com.lorsaria.maxbatteryoptimizer.FORCE_STOP_ACTION";

    // Custom mode: what OptimizeTimeActivity applies for "Custom"
    public static final String CUSTOM_KILL_BACKGROUND_APPS = "CUSTOM_KILL_BACKGROUND_APPS";
    public static final String CUSTOM_FORCE_STOP = "CUSTOM_FORCE_STOP";
    public static final String CUSTOM_WIFI = "CUSTOM_WIFI";
    public static final String CUSTOM_BLUETOOTH = "CUSTOM_BLUETOOTH";
    public static final String CUSTOM_AUTO_ROTATION = "CUSTOM_AUTO_ROTATION";
    /** Ringer mode as AudioManager numbers it: 0 silent, 1 vibrate, 2 normal. */
    public static final String CUSTOM_RINGER_MODE = "CUSTOM_RINGER_MODE";
    /**
     * The boost mode test cycles this setting to five minutes on the custom page, then finds
     * 300000 ms written to the system screen-off timeout after a run.
     */
    public static final String CUSTOM_SCREEN_TIMEOUT = "CUSTOM_SCREEN_TIMEOUT";
    /** Brightness level 0-255; the custom page's brightness toggle is CUSTOM_AUTO_BRIGHTNESS. */
    public static final String CUSTOM_BRIGHTNESS = "CUSTOM_BRIGHTNESS";
    public static final String CUSTOM_AUTO_BRIGHTNESS = "CUSTOM_AUTO_BRIGHTNESS";
    public static final String CUSTOM_GPS = "CUSTOM_GPS";
    public static final String CUSTOM_DATA = "CUSTOM_DATA";
    public static final String CUSTOM_AIRPLANE = "CUSTOM_AIRPLANE";

    public static final String tagKey = "TAG_KEY";
}
