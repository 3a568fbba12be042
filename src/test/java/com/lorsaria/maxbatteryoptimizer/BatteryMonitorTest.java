/*
 * Runs WatchBatteryStatsService under Robolectric and drives it with sticky battery broadcasts,
 * power broadcasts, preference commits and Messenger requests. Each test gets a freshly created
 * and started service after TestSupport.reset. Assertions read stored rows through
 * BatteryStatsTable, posted notifications through the shadow NotificationManager, and the
 * registered receivers. Broadcasts and messages are queued on the main looper, so each step idles
 * it before checking.
 */
package com.lorsaria.maxbatteryoptimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.lorsaria.maxbatteryoptimizer.datalayers.model.BatteryStatsModel;
import com.lorsaria.maxbatteryoptimizer.datalayers.storage.AppPref;
import com.lorsaria.maxbatteryoptimizer.datalayers.storage.tables.BatteryStatsTable;
import com.lorsaria.maxbatteryoptimizer.helpers.ResultClass;
import com.lorsaria.maxbatteryoptimizer.notification.service.WatchBatteryStatsService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The battery monitoring service, its rows, its notification and its Messenger API. */
@RunWith(RobolectricTestRunner.class)
public class BatteryMonitorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Saved so tearDown can undo the German default one test sets; the default locale is
     * process-wide and would leak into later tests.
     */
    private final Locale locale = Locale.getDefault();
    private ServiceController<WatchBatteryStatsService> controller;
    private WatchBatteryStatsService service;

    @Before
    public void startService() {
        TestSupport.reset();
        // Flags 0 and start id 1; the receiver test later starts the service again with id 2.
        controller = Robolectric.buildService(WatchBatteryStatsService.class).create().startCommand(0, 1);
        service = controller.get();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    /**
     * The level is sent over a scale of 100, so the value is a percentage.
     */
    private void battery(int level) {
        // The battery broadcast is sticky; the service reads health and the estimate from it.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4123));
        // Delivers the broadcast to the service's receiver before the caller asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<BatteryStatsModel> rows() {
        // Returns the newest row first, as the first test's assertions show.
        return new BatteryStatsTable(app).getBatteryStats();
    }

    @Test
    public void levelChangesAddRowsWithChargingFlagAndKeepTheEstimateNotification() throws InterruptedException {
        // Offline, on a device whose locale writes a decimal comma.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network and a German default, the estimate text must still come out as
        // whole hours and minutes; a decimal comma would fail the pattern below.
        Locale.setDefault(Locale.GERMANY);
        battery(50);
        Thread.sleep(1000); // rows are ordered by their time in whole (real) seconds
        // Charging starts before the next level change, so only the 49 row carries the flag.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        battery(49);
        // The same level again adds no row, which is why exactly two rows remain.
        battery(49);

        List<BatteryStatsModel> rows = rows();
        assertEquals(2, rows.size());
        // Index 0 is the newest row: the 49 recorded while charging. Index 1 is the earlier 50,
        // stored before power was connected.
        assertEquals(49, rows.get(0).getLevel());
        assertEquals(1, rows.get(0).getIsCharging());
        assertEquals(0, rows.get(1).getIsCharging());
        // Three broadcasts and two rows still leave a single notification.
        assertEquals(1, shadowOf(notifications).size());
        String text = shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString();
        assertTrue(text, text.matches("\\d+ h \\d+ min remaining"));

        // The setting hides the notification and brings it back.
        AppPref.getMySharedPreference(app).edit().putBoolean("advance.show_notification_bar", false).commit();
        // Checked without idling: the service reacts to each commit at once, first removing the
        // notification and then posting it again.
        assertEquals(0, shadowOf(notifications).size());
        AppPref.getMySharedPreference(app).edit().putBoolean("advance.show_notification_bar", true).commit();
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void startingAgainKeepsOneSetOfReceiversAndStoppingReleasesThem() {
        // A repeated start must not register again: exactly one receiver each for battery and
        // power events.
        controller.startCommand(0, 2);
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).size());
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_POWER_CONNECTED)).size());
        // Destroying the service unregisters both receivers.
        controller.destroy();
        assertEquals(0, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).size());
        assertEquals(0, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_POWER_CONNECTED)).size());
    }

    @Test
    public void messengerAnswersEachRequestAndClearsStatistics() throws RemoteException {
        // Gives the service a battery level, which the estimate reply later reports as 60.
        battery(60);
        List<Message> replies = new ArrayList<>();
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies the reply, since the original is recycled once
                // handleMessage returns.
                replies.add(Message.obtain(msg));
            }
        });
        // onBind's IBinder is wrapped in a Messenger, as a bound client would do.
        Messenger messenger = new Messenger(service.onBind(new Intent(app, WatchBatteryStatsService.class)));
        int[] codes = {WatchBatteryStatsService.REGISTER_CLIENT_MESSAGE, WatchBatteryStatsService.UNREGISTER_CLIENT_MESSAGE,
                WatchBatteryStatsService.UPDATE_WIDGETS_MESSAGE, WatchBatteryStatsService.REQUEST_REMAINING_TIME_MESSAGE,
                WatchBatteryStatsService.CLEAR_STATISTICS_MESSAGE};
        // All five requests are queued before idling, each with replyTo set. They are handled in
        // sending order, which the reply indexes below rely on.
        for (int code : codes) {
            Message msg = Message.obtain(null, code);
            msg.replyTo = client;
            messenger.send(msg);
        }
        shadowOf(Looper.getMainLooper()).idle();

        // Update refreshes the notification and sends no reply; the others echo their code.
        assertEquals(4, replies.size());
        // Replies come in request order, minus the update request, so the estimate reply is at
        // index 2.
        assertEquals(WatchBatteryStatsService.REGISTER_CLIENT_MESSAGE, replies.get(0).what);
        assertEquals(WatchBatteryStatsService.UNREGISTER_CLIENT_MESSAGE, replies.get(1).what);
        assertEquals(WatchBatteryStatsService.REQUEST_REMAINING_TIME_MESSAGE, replies.get(2).what);
        Bundle estimate = replies.get(2).getData();
        // The estimate bundle carries an isValid flag alongside the fields that
        // ResultClass.fromBundle reads back.
        assertTrue(estimate.getBoolean("isValid"));
        ResultClass result = ResultClass.fromBundle(estimate);
        assertEquals(60, result.getBatteryLevel());
        assertTrue(result.getTotalMinutes() >= 0);
        assertEquals(WatchBatteryStatsService.CLEAR_STATISTICS_MESSAGE, replies.get(3).what);
        // Clearing deletes every stored row.
        assertEquals(0, rows().size());

        // Asked before a row is stored again, the estimate reads charging from the battery broadcast.
        Message msg = Message.obtain(null, WatchBatteryStatsService.REQUEST_REMAINING_TIME_MESSAGE);
        msg.replyTo = client;
        messenger.send(msg);
        // Sent after the request but before idling, so the service handles the request while this
        // sticky intent, which reports AC power and has no level extras, is current.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        shadowOf(Looper.getMainLooper()).idle();
        // Index 4 is the reply to this second request.
        assertTrue(replies.get(4).getData().getBoolean("charging"));
    }
}
