/*
 * Wraps two private SharedPreferences files, one for general user data and one for hint flags,
 * behind a process-wide singleton. Typed getters and setters map straight onto the underlying
 * store, and every setter writes synchronously with commit on a long-lived editor. getInstance
 * must run before any getter or setter, because those read the static preference fields and
 * editors it fills.
 */
package com.lorsaria.maxbatteryoptimizer.datalayers.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * Suppresses the lint warning for calling commit instead of apply; commit blocks the calling
 * thread until the write reaches disk.
 */
@SuppressLint("ApplySharedPref")
public final class AppPref {

    public static final String ADS_CONSENT_SET_KEY = "ADS_CONSENT_SET_KEY";
    public static final String SHOW_NON_PERSONALIZE_ADS_KEY = "SHOW_NON_PERSONALIZE_ADS_KEY";
    public static final String EEA_USER_KEY = "EEA_USER";
    public static final String REMOVE_ADS_KEY = "REMOVE_ADS_KEY";

    private static final String PREF_NAME = "user_data";
    private static final String PREF_HINT_NAME = "app_hint_data";
    private static AppPref instance;
    /**
     * Static, so getMySharedPreference can reassign it without an instance; it points at the same
     * user_data file either way.
     */
    private static SharedPreferences sharedPreferences;
    private static SharedPreferences sharedPreferencesHint;
    /**
     * Editors are created once and reused; because each setter commits at once, every commit
     * flushes only the change just queued.
     */
    private SharedPreferences.Editor edit;
    private SharedPreferences.Editor editHint;

    private AppPref(Context context) {
        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        edit = sharedPreferences.edit();

        sharedPreferencesHint = context.getSharedPreferences(PREF_HINT_NAME, Context.MODE_PRIVATE);
        editHint = sharedPreferencesHint.edit();
    }

    /**
     * Only the first caller's context is used; later calls ignore their argument and return the
     * cached instance.
     */
    public static synchronized AppPref getInstance(final Context context) {
        if (instance == null) {
            instance = new AppPref(context);
        }
        return instance;
    }

    /**
     * Works without the singleton, and also replaces the static field that the instance getters
     * read.
     */
    public static SharedPreferences getMySharedPreference(Context context) {
        sharedPreferences = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        return sharedPreferences;
    }

    /**
     * Each typed getter throws ClassCastException if the key holds a value of another type, as
     * SharedPreferences does.
     */
    public String getValue(final String key, final String defValue) {
        return sharedPreferences.getString(key, defValue);
    }

    public int getValue(final String key, final int defValue) {
        return sharedPreferences.getInt(key, defValue);
    }

    public long getValue(final String key, final long defValue) {
        return sharedPreferences.getLong(key, defValue);
    }

    public boolean getValue(final String key, final boolean defValue) {
        return sharedPreferences.getBoolean(key, defValue);
    }

    /**
     * Reads from the separate hint file, so a key here never collides with the same key in
     * user_data.
     */
    public boolean getHintValue(final String key, final boolean defValue) {
        return sharedPreferencesHint.getBoolean(key, defValue);
    }

    public float getValue(final String key, final float defValue) {
        return sharedPreferences.getFloat(key, defValue);
    }

    /**
     * Retrieve a set of String values from the preferences.
     * <p>
     * Note that you <em>must not</em> modify the set instance returned
     * by this call.  The consistency of the stored data is not guaranteed
     * if you do, nor is your ability to modify the instance at all.
     *
     * @param key       The name of the preference to retrieve.
     * @param defValues Values to return if this preference does not exist.
     * @return Returns the preference values if they exist, or defValues.
     * Throws ClassCastException if there is a preference with this name
     * that is not a Set.
     */
    public Set<String> getStringSet(String key, Set<String> defValues) {
        return sharedPreferences.getStringSet(key, defValues);
    }

    /**
     * Writes and flushes before returning, so a getValue right after sees the new value.
     */
    public void setValue(final String key, final String value) {
        edit.putString(key, value).commit();
    }

    public void setValue(final String key, final int value) {
        edit.putInt(key, value).commit();
    }

    public void setValue(final String key, final long value) {
       edit.putLong(key, value).commit();
    }

    public void setValue(final String key, final boolean value) {
        edit.putBoolean(key, value).commit();
    }

    public void setHintValue(final String key, final boolean value) {
        editHint.putBoolean(key, value).commit();
    }

    public void setValue(final String key, final float value) {
        edit.putFloat(key, value).commit();
    }

    public void setStringSet(String key, Set<String> values) {
        edit.putStringSet(key, values).commit();
    }

    /**
     * Empties only the user_data file; hint flags survive.
     */
    public void clear() {
        edit.clear().commit();
    }
}
