/*
 * Logs the refreshed Firebase instance token at error level. Any exception while fetching or
 * logging the token is printed and swallowed.
 */
package com.lorsaria.maxbatteryoptimizer.notification.push.service;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FCMInstanceIDListenerService extends FirebaseInstanceIdService {
  @Override
  public void onTokenRefresh() {
    try {

      String refreshedToken = FirebaseInstanceId.getInstance().getToken();
      Log.e("FCM Token", refreshedToken);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
