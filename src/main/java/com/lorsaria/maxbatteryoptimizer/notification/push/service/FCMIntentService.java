/*
 * Turns incoming Firebase messages into local notifications. onMessageReceived reads the action
 * and id from the data payload and derives a notification id from the current time.
 * sendOtherNotification then posts the notification body, with the data's description, through
 * StaticUtils. Messages without a notification part post nothing.
 */
package com.lorsaria.maxbatteryoptimizer.notification.push.service;

import android.content.Intent;

import com.lorsaria.maxbatteryoptimizer.activities.SplashActivity;
import com.lorsaria.maxbatteryoptimizer.application.BaseApplication;
import com.lorsaria.maxbatteryoptimizer.utils.StaticUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.Map;
import java.util.Random;

public class FCMIntentService extends FirebaseMessagingService {

  public int notificationId = 0;
  String action = "";
  String channelId = null;
  public long id;

  @Override
  public void onMessageReceived(RemoteMessage message) {
    if (message != null) {
      channelId = getPackageName().concat("PUSH");
      Map<String, String> data = message.getData();
      action = data.get("action");
      try {
        // A missing or non-numeric id leaves the previous value, since Long.parseLong throws
        // NumberFormatException for null as well.
        id = Long.parseLong(data.get("id"));
      } catch (NumberFormatException e) {
        e.printStackTrace();
      }
      try {
        // Seconds since the epoch modulo Integer.MAX_VALUE, so the value fits an int and differs
        // for messages received in different seconds.
        notificationId = (int) ((new Date().getTime() / 1000L) % Integer.MAX_VALUE);
      } catch (Exception e) {
        e.printStackTrace();
        notificationId = new Random().nextInt(9999 - 1000) + 10;
      }
      sendOtherNotification(data, message);
    }
  }

  private void sendOtherNotification(Map<String, String> data,
                                     RemoteMessage message) {
    Intent intent;
    if (message.getNotification() != null) {
      String msg = message.getNotification().getBody();
      // Defaults to true if reading the application flag fails, so the notification then opens
      // SplashActivity.
      boolean showAdInNotification = true;
      try {
        showAdInNotification = BaseApplication.enabled;
      } catch (ExceptionInInitializerError | Exception | NoClassDefFoundError e) {
        e.printStackTrace();
      }
      String fullMessage = data.get("description");
      if (showAdInNotification) {
        intent = new Intent(getApplicationContext(), SplashActivity.class);
      } else {
        intent = null;
      }
      // With the flag off an empty Intent is used, so showNotification always receives a non-null
      // intent.
      if (intent == null) {
        intent = new Intent();
      }
      StaticUtils.showNotification(this, channelId, notificationId, msg, fullMessage, intent);
    }
  }
}
