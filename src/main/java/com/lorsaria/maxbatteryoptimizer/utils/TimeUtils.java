/*
 * Converts between the store's long English date text, millisecond times and the app's
 * year-month-day strings. Those strings sort and compare as plain text in date order.
 */
package com.lorsaria.maxbatteryoptimizer.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates of the update check: the store writes them as "December 1, 2026"; the app compares them
 * in one format of its own.
 */
public class TimeUtils {

    private static final String STORE_DATE_FORMAT = "MMMM d, yyyy";
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * The store's date in the app's format, or null when it is not a store date.
     */
    public static String formatShortDate(String storeDate) {
        try {
            // Locale.US keeps English month names whatever the device locale, and trim drops
            // surrounding spaces. A null argument throws NullPointerException, which is not
            // caught. Each call builds a fresh SimpleDateFormat because instances are not
            // thread-safe.
            Date date = new SimpleDateFormat(STORE_DATE_FORMAT, Locale.US).parse(storeDate.trim());
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Both methods use the default time zone. Parsing gives that day's local midnight, so
     * formatDate of the result returns the same string. Input that does not start with a
     * yyyy-MM-dd date throws ParseException.
     */
    public static String formatDate(long millis) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date(millis));
    }

    public static long parseDateToMillis(String date) throws ParseException {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date).getTime();
    }
}
