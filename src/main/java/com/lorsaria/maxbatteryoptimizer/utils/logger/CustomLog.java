/*
 * Static debug, info and error log entry points, each taking a tag and a message.
 */
package com.lorsaria.maxbatteryoptimizer.utils.logger;

public class CustomLog {

    public static void logDebug(String tag, String message) {
    }

    public static void logInfo(String tag, String message) {
    }

    public static void logError(String tag, String message) {
    }
}
