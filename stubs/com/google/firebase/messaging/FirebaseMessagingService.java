// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain
// Service whose onMessageReceived subclasses override. Stand-in only; nothing
// delivers messages to it except code (e.g. tests) that calls it directly.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
