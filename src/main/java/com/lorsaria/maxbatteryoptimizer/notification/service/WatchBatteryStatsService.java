/*
 * Runs as a sticky started service that registers three receivers: one reports level, temperature,
 * health, capacity and voltage on each battery-changed broadcast, and a row is stored when the
 * level has changed; the other two set the charging flag that each row carries. After each battery
 * broadcast, and on request, it refreshes one ongoing notification with the remaining time from
 * EstimationManager, unless the show-notification preference is off. It also listens for that
 * preference and shows or cancels the notification when it changes. Bound clients send numbered
 * messages with replyTo set, and most get back a reply with the same code.
 */
package com.lorsaria.maxbatteryoptimizer.notification.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.lorsaria.maxbatteryoptimizer.R;
import com.lorsaria.maxbatteryoptimizer.datalayers.model.BatteryStatsInsertedEvent;
import com.lorsaria.maxbatteryoptimizer.datalayers.model.BatteryStatsModel;
import com.lorsaria.maxbatteryoptimizer.datalayers.storage.AppPref;
import com.lorsaria.maxbatteryoptimizer.datalayers.storage.tables.BatteryStatsTable;
import com.lorsaria.maxbatteryoptimizer.helpers.EstimationManager;
import com.lorsaria.maxbatteryoptimizer.helpers.ResultClass;
import com.lorsaria.maxbatteryoptimizer.notification.receiver.BatteryModifyReceiver;
import com.lorsaria.maxbatteryoptimizer.notification.receiver.ChargerPluggedReceiver;
import com.lorsaria.maxbatteryoptimizer.notification.receiver.ChargerUnpluggedReceiver;
import com.lorsaria.maxbatteryoptimizer.utils.StaticUtils;
import com.lorsaria.maxbatteryoptimizer.utils.logger.CustomLog;

import org.greenrobot.eventbus.EventBus;

/**
 * This {@link Service} has its purpose to keep an eye on the current battery statistics,
 * when something relevant happens (through receivers), and put it in the battery statistics
 * table, in order to use it later, for the app.
 */
@SuppressWarnings("LongLogTag")
public class WatchBatteryStatsService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Values carried in msg.what; clients must send these exact codes, and each reply reuses the
     * request's code so the client can match it. UPDATE_WIDGETS_MESSAGE is the only one answered
     * without a reply.
     */
    public static final int REGISTER_CLIENT_MESSAGE = 1;
    public static final int UNREGISTER_CLIENT_MESSAGE = 2;
    public static final int CLEAR_STATISTICS_MESSAGE = 3;
    public static final int UPDATE_WIDGETS_MESSAGE = 4;
    public static final int REQUEST_REMAINING_TIME_MESSAGE = 5;
    private final String TAG = WatchBatteryStatsService.class.getSimpleName();
    /**
     * Wraps IncomingHandler; onBind hands out its binder, so every message from a bound client
     * lands in handleMessage.
     */
    private final Messenger serviceMessenger = new Messenger(new IncomingHandler());
    /**
     * False until the first power-connected or power-disconnected broadcast; written by the two
     * charger receivers and read through getPowerStatus for each battery row.
     */
    private boolean isChargingNow;
    private AppPref appPref = null;
    private EstimationManager estimationManager;
    /**
     * Created lazily by the first insert or clear request, then reused.
     */
    private BatteryStatsTable batteryStatsTable;
    private Notification myNotification = null;
    private NotificationManager notificationManager = null;
    /**
     * A single id, so each notify replaces the previous notification and the preference listener
     * can cancel it.
     */
    private static final int MY_NOTIFICATION_ID = 6;
    String channelId = null;
    /**
     * All three receivers are created and registered together, so onDestroy checks only this one
     * before unregistering them all.
     */
    private BatteryModifyReceiver batteryModifyReceiver;
    private ChargerPluggedReceiver chargerPluggedReceiver;
    private ChargerUnpluggedReceiver chargerUnpluggedReceiver;

    /**
     * Stores the information about the power supply status (whether it's charging or not).
     *
     * @param isChargingVal true if it is currently charging, false otherwise.
     */
    public void insertPowerSupplyChangeEvent(boolean isChargingVal) {
        isChargingNow = isChargingVal;
    }

    public boolean getPowerStatus() {
        return isChargingNow;
    }

    /**
     * Inserts one row in the battery stats table, in order to get up-to-date battery data, based on the currently collected data.
     *
     * @param isChargingVal boolean value indicating whether the device is charging
     * @param levelVal      the battery's current level
     * @param temperatureVal the battery's current temperature
     * @param healthVal     the battery's health
     * @param capacityVal   the battery's capacity
     * @param voltageVal    the battery's voltage
     */
    public void insertBatteryStatsValue(boolean isChargingVal, int levelVal, int temperatureVal, int healthVal, int capacityVal, double voltageVal) {
        if (batteryStatsTable == null) {
            batteryStatsTable = new BatteryStatsTable(this);
        }

        // A row is stored only when the level differs from what getBatteryLevel returns, so
        // broadcasts that change only temperature or voltage add nothing; with 80 reported, a
        // broadcast at 80 is skipped and one at 79 is inserted.
        if (levelVal != batteryStatsTable.getBatteryLevel()) {
            // Integer division gives whole seconds, e.g. 5,250 ms becomes 5.
            long timestampInSeconds = System.currentTimeMillis() / 1000L;

            BatteryStatsModel entry = new BatteryStatsModel();

            entry.setTime(timestampInSeconds);
            // Stored as 1 or 0 rather than as a boolean.
            entry.setIsCharging(isChargingVal ? 1 : 0);
            entry.setLevel(levelVal);
            entry.setCapacity(capacityVal);
            entry.setHealth(healthVal);
            entry.setTemperature(temperatureVal);
            entry.setVoltage(voltageVal);

            // An id of -1 is treated as failure; only a stored row is announced on EventBus, with
            // its id for subscribers.
            long rowID = batteryStatsTable.insertBatteryStatsData(entry);
            if (rowID != -1) {
                CustomLog.logError(TAG, "Success");
                EventBus.getDefault().post(new BatteryStatsInsertedEvent(rowID));
            } else {
                CustomLog.logError(TAG, "failed");
            }
        }
        // Runs whether or not a row was inserted, so the notification's estimate is refreshed on
        // every battery broadcast.
        showNewPercentageNotification();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.serviceMessenger.getBinder();
    }

    /**
     * Handler function used to pass messages between the service and the component that is binded to it (activities, fragments, etc.).
     */
    @SuppressLint("HandlerLeak")
    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // A fresh estimator for each incoming message, replacing the one set in
            // onStartCommand.
            estimationManager = new EstimationManager();

            switch (msg.what) {
                case REGISTER_CLIENT_MESSAGE:
                    CustomLog.logError(TAG, "Registering new client to the battery monitoring service...");

                    // Confirm the registration back to the client's messenger
                    try {
                        // replyTo is the client's own Messenger; a message sent without it falls
                        // into the NullPointerException branch, which only logs.
                        msg.replyTo.send(Message.obtain(null, REGISTER_CLIENT_MESSAGE));
                    } catch (RemoteException e) {
                        CustomLog.logError(TAG, "Failed to tell the client that the client was successfully registered.");
                    } catch (NullPointerException e) {
                        CustomLog.logError(TAG, "Failed to tell the client that the client was successfully registered (NullPointerException).");
                    }
                    break;

                case UNREGISTER_CLIENT_MESSAGE:
                    CustomLog.logError(TAG, "Unregistering client from the battery monitoring service...");

                    try {
                        msg.replyTo.send(Message.obtain(null, UNREGISTER_CLIENT_MESSAGE));
                    } catch (RemoteException e) {
                        CustomLog.logError(TAG, "Failed to tell the client that the client was successfully unregistered.");
                    } catch (NullPointerException e) {
                        CustomLog.logError(TAG, "Failed to tell the client that the client was successfully unregistered (NullPointerException).");
                    }
                    break;

                case CLEAR_STATISTICS_MESSAGE:
                    CustomLog.logError(TAG, "Clearing battery statistics database...");

                    try {
                        // The table may not exist yet if no battery row has been inserted since
                        // the service was created.
                        if (batteryStatsTable == null) {
                            batteryStatsTable = new BatteryStatsTable(WatchBatteryStatsService.this);
                        }
                        // Rows are removed before the reply is sent, so a missing replyTo still
                        // clears the table and only the confirmation is lost.
                        batteryStatsTable.removeAllDataFromTable();
                        msg.replyTo.send(Message.obtain(null, CLEAR_STATISTICS_MESSAGE));
                    } catch (RemoteException e) {
                        CustomLog.logError(TAG, "Failed to clear battery statistics database!");
                    } catch (NullPointerException e) {
                        CustomLog.logError(TAG, "Failed to clear battery statistics database (NullPointerException)!");
                    }
                    break;

                case UPDATE_WIDGETS_MESSAGE:
                    CustomLog.logError(TAG, "Updating widgets...");

                    // Only refreshes the notification; nothing is sent back to the client.
                    showNewPercentageNotification();

                    break;

                case REQUEST_REMAINING_TIME_MESSAGE:
                    CustomLog.logError(TAG, "Sending remaining time...");
                    try {
                        // The estimate is packed by ResultClass.toBundle and sent as the reply's
                        // data under the same code.
                        Bundle remainingTime = estimationManager.estimateRemainingTime(WatchBatteryStatsService.this).toBundle();

                        Message msgToSend = Message.obtain(null, REQUEST_REMAINING_TIME_MESSAGE);
                        msgToSend.setData(remainingTime);
                        msg.replyTo.send(msgToSend);
                    } catch (RemoteException e) {
                        CustomLog.logError(TAG, "Failed so send the time estimation to the requesting object.");
                    } catch (NullPointerException e) {
                        CustomLog.logError(TAG, "Failed so send the time estimation to the requesting object (NullPointerException).");
                    }
                    break;

                default:
                    // Unknown codes go to Handler's default handling, which does nothing with
                    // them.
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CustomLog.logError(TAG, "Starting service for collecting battery statistics...");

        // showNewPercentageNotification reads estimationManager, appPref and notificationManager,
        // so all three are set here before any receiver is registered and can deliver a broadcast.
        estimationManager = new EstimationManager();

        appPref = AppPref.getInstance(this);
        // Lets onSharedPreferenceChanged show or cancel the notification when the setting flips;
        // removed again in onDestroy.
        AppPref.getMySharedPreference(this).registerOnSharedPreferenceChangeListener(this);

        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The receivers are registered on the first start only, and unregistered in onDestroy.
        if (batteryModifyReceiver == null) {
            batteryModifyReceiver = new BatteryModifyReceiver(WatchBatteryStatsService.this);
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver also gets the current
            // battery state right after registering, which yields a first reading without waiting
            // for a change.
            registerReceiver(batteryModifyReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            chargerPluggedReceiver = new ChargerPluggedReceiver(WatchBatteryStatsService.this);
            chargerUnpluggedReceiver = new ChargerUnpluggedReceiver(WatchBatteryStatsService.this);

            registerReceiver(chargerPluggedReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
            registerReceiver(chargerUnpluggedReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
        }

        Toast.makeText(this, TAG + "Service successfully started", Toast.LENGTH_LONG).show();

        // START_STICKY asks the system to recreate the service after it is killed, and the intent
        // may then be null; the intent is not read here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (batteryModifyReceiver != null) {
            unregisterReceiver(batteryModifyReceiver);
            unregisterReceiver(chargerPluggedReceiver);
            unregisterReceiver(chargerUnpluggedReceiver);
        }
        // Pairs with the registration in onStartCommand, so the preference store stops calling
        // back into this service once it is destroyed.
        AppPref.getMySharedPreference(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the notification toggle is handled; changes to other keys are ignored.
        if (key.compareTo("advance.show_notification_bar") == 0) {
            // Defaults to true, as in showNewPercentageNotification, so a missing value means the
            // notification is visible.
            boolean isNotificationVisible = sharedPreferences.getBoolean("advance.show_notification_bar", true);

            CustomLog.logError(TAG, "Notification icon setting changed to: " + isNotificationVisible);

            if (!isNotificationVisible) {
                // Cancelling by the same id that notify uses removes the notification right away
                // instead of at the next battery update.
                notificationManager.cancel(MY_NOTIFICATION_ID);
                myNotification = null;
            } else {
                showNewPercentageNotification();
            }
        }
    }

    /**
     * Creates/updates the notification indicating the remaining battery time onscreen.
     */
    private void showNewPercentageNotification() {
        // The estimate is computed even when the notification is off; it supplies both the
        // priority and the text.
        ResultClass resultClass = estimationManager.estimateRemainingTime(this);

        if (appPref.getValue("advance.show_notification_bar", true)) {
            if (notificationManager != null) {

                // At 15 percent or lower the notification is high priority, e.g. 15 gives HIGH and
                // 16 gives LOW; on Android O and later this also picks the channel importance.
                int priority = resultClass.getBatteryLevel() <= 15 ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_LOW;

                String notificationContent;
                // A remaining-minutes value of -1 or lower means no estimate, so the not-available
                // text replaces the hours and minutes.
                if (resultClass.getRemainingMinutes() <= -1) {
                    notificationContent = getString(R.string.notification_estimation_na);
                } else {
                    notificationContent = getString(R.string.notification_estimation_text, resultClass.getRemainingHours(), resultClass.getRemainingMinutes());
                }

                // The estimate needs no network, so the notification is posted or updated offline
                // too.
                channelId = getPackageName().concat("ANDROID");
                Intent splashIntent = StaticUtils.createSplashIntent(this);

                String title = getString(R.string.notification_title);
                showNotification(this, notificationManager, channelId, title, notificationContent, splashIntent, priority);
            }
        }
    }

    private void showNotification(Context context, NotificationManager manager, String channelId, String title, String content, Intent intent, int priority) {
        if (manager != null) {
            // FLAG_ONE_SHOT lets the tap intent that opens the splash screen fire only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            int smallIcon = R.drawable.ic_notification_icon;
            int colorNotification = ContextCompat.getColor(context, R.color.colorPrimary);
            // Channels exist only from Android O on, and there the channel importance decides how
            // prominent the notification is, so the priority chosen earlier is mapped to a
            // matching importance.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = priority == NotificationCompat.PRIORITY_HIGH ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_LOW;
                NotificationChannel notificationChannel = new NotificationChannel(channelId, title, importance);
                notificationChannel.setDescription(content);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.enableVibration(true);
                notificationChannel.setShowBadge(true);
                manager.createNotificationChannel(notificationChannel);
            }
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(context, channelId);
            notificationBuilder.setSmallIcon(smallIcon);
            notificationBuilder.setContentTitle(title)
                    .setContentText(content);
            // setOngoing keeps the notification from being swiped away, and setAutoCancel removes
            // it when it is tapped.
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setColor(colorNotification);
            notificationBuilder
                    .setContentIntent(pendingIntent);
            // The same id every time, so this updates the single notification in place.
            manager.notify(MY_NOTIFICATION_ID, notificationBuilder.build());
        }
    }


}
