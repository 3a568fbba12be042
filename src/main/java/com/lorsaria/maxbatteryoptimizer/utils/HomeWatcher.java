/*
 * Wraps a receiver for ACTION_CLOSE_SYSTEM_DIALOGS and maps its reason extra to two listener
 * callbacks; any other reason is ignored. startWatching and stopWatching register and unregister
 * the receiver on the given context, so calls to them must come in pairs.
 */
package com.lorsaria.maxbatteryoptimizer.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener when the user presses home or recent apps, which the system announces by
 * closing its dialogs with that reason.
 */
public class HomeWatcher {
    private static final String REASON = "reason";
    private static final String REASON_HOME_KEY = "homekey";
    private static final String REASON_RECENT_APPS = "recentapps";

    private final Context context;
    private final IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    private OnHomePressedListener listener;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra(REASON);
            if (REASON_HOME_KEY.equals(reason)) {
                // The listener is called without a null check, so setOnHomePressedListener must
                // come before startWatching.
                listener.onHomePressed();
            } else if (REASON_RECENT_APPS.equals(reason)) {
                listener.onRecentAppsPressed();
            }
        }
    };

    public HomeWatcher(Context context) {
        this.context = context;
    }

    public void setOnHomePressedListener(OnHomePressedListener listener) {
        this.listener = listener;
    }

    public void startWatching() {
        context.registerReceiver(receiver, filter);
    }

    public void stopWatching() {
        // Unregistering a receiver that is not registered throws, so call this only after
        // startWatching.
        context.unregisterReceiver(receiver);
    }

    public interface OnHomePressedListener {
        void onHomePressed();

        void onRecentAppsPressed();
    }
}
