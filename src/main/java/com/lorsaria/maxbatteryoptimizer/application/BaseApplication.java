/*
 * Application entry point that publishes itself in the static instance field and, on creation,
 * installs MultiDex and loads the screen size through StaticUtils. It also offers helpers for
 * network status and notification ids.
 */
package com.lorsaria.maxbatteryoptimizer.application;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.lorsaria.maxbatteryoptimizer.utils.StaticUtils;

import java.util.Date;
import java.util.Random;

public class BaseApplication extends MultiDexApplication {
    public static BaseApplication instance;
    public static boolean enabled = true;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        MultiDex.install(this);
        StaticUtils.loadScreenSize(this);
    }

    public boolean isNetworkAvailable() {
        boolean networkAvailable = false;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // False when there is no connectivity service or no active network.
            networkAvailable = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        }
        return networkAvailable;
    }

    public int generateId() {
        int notificationID = 0;
        try {
            long currentTime = new Date().getTime();
            // Seconds since the epoch modulo Integer.MAX_VALUE, round-tripped through a string:
            // 5,000 ms gives 5, and two calls in the same second get the same id.
            long appendedValue = currentTime / 1000L;
            String valueToUse = appendedValue % Integer.MAX_VALUE + "";
            notificationID = Integer.valueOf(valueToUse);
        } catch (Exception err) {
            err.printStackTrace();
            Random rand = new Random();
            // The fallback range is 10 to 9008.
            notificationID = rand.nextInt(9000 - 1) + 10;
        }
        return notificationID;
    }

}
