/*
 * Tests the reminder and push notification paths against Robolectric shadows. fireReminder builds
 * StartActivity, which schedules a daily alarm, then sends the alarm's PendingIntent at once and
 * drains the main looper so whatever it reaches runs. Online, the reminder posts immediately.
 * Offline, nothing posts until a later connectivity broadcast finds a network, and after that no
 * receiver is left for the action. Push tests hand FCMIntentService RemoteMessages built from
 * bundles, and every posted notification's tap intent must lead to SplashActivity.
 */
package com.lorsaria.maxbatteryoptimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.lorsaria.maxbatteryoptimizer.activities.SplashActivity;
import com.lorsaria.maxbatteryoptimizer.activities.StartActivity;
import com.lorsaria.maxbatteryoptimizer.notification.push.service.FCMInstanceIDListenerService;
import com.lorsaria.maxbatteryoptimizer.notification.push.service.FCMIntentService;
import com.lorsaria.maxbatteryoptimizer.notification.service.WatchBatteryStatsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/** The daily reminder (online, or once connectivity returns) and push messages. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this manager counts posted notifications. The shadow of the connectivity
     * manager holds the active network.
     */
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

    @Before
    public void reset() {
        TestSupport.reset();
    }

    /** The home screen's daily alarm, sent now. */
    private void fireReminder() throws Exception {
        Robolectric.buildActivity(StartActivity.class).setup();
        // Takes the next scheduled alarm. The interval check ties it to a repeating daily alarm.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        // send() fires the PendingIntent now instead of after a day, and idle() then runs the
        // handler it reaches.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertOpensSplash(Notification notification) {
        // getSavedIntent reads the intent wrapped in the PendingIntent without sending it.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void homeScreenStartsMonitoringAndItsAlarmPostsTheReminderOnline() throws Exception {
        fireReminder();
        // The home screen also starts WatchBatteryStatsService. Reading it here consumes that
        // entry.
        assertEquals(WatchBatteryStatsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowOf(notifications).size());
        Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.notification_description), shadowOf(reminder).getContentText());
        assertOpensSplash(reminder);
    }

    @Test
    public void offlineReminderWaitsForConnectivity() throws Exception {
        // Keeps the default network so it can be restored below.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        fireReminder();
        // This broadcast arrives while still offline, so it must not post anything.
        connectivityChanged();
        assertEquals(0, shadowOf(notifications).size());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        connectivityChanged();
        assertEquals(1, shadowOf(notifications).size());
        // Once the reminder is posted, no receiver is left for connectivity broadcasts, so later
        // changes cannot post it again.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
    }

    private void connectivityChanged() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pushWithNotificationPayloadPostsAndDataOnlyDoesNot() {
        FCMIntentService service = Robolectric.buildService(FCMIntentService.class).create().get();
        Bundle data = new Bundle();
        data.putString("description", "Details");
        // The bundle has no gcm.notification keys, so this is a data-only message and nothing is
        // posted.
        service.onMessageReceived(new RemoteMessage(data));
        assertEquals(0, shadowOf(notifications).size());

        data.putString("gcm.notification.title", "Title");
        data.putString("gcm.notification.body", "Body");
        // The same bundle now carries a notification title and body, so exactly one notification
        // appears.
        service.onMessageReceived(new RemoteMessage(data));
        assertEquals(1, shadowOf(notifications).size());
        assertOpensSplash(shadowOf(notifications).getAllNotifications().get(0));

        Robolectric.buildService(FCMInstanceIDListenerService.class).create().get().onTokenRefresh();
        // onTokenRefresh logs the current token under the tag "FCM Token". The first entry must
        // equal what FirebaseInstanceId returns.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), ShadowLog.getLogsForTag("FCM Token").get(0).msg);
    }
}
