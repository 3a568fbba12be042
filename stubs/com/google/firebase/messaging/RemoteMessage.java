// Stand-in for Firebase Cloud Messaging's RemoteMessage: parses a Bundle in
// the FCM wire format into a data map and an optional notification.
// Stand-in only.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;

    @SuppressWarnings("deprecation") // Bundle.get(String): values may be of any type
    public RemoteMessage(Bundle bundle) {
        Map<String, String> d = new HashMap<String, String>();
        boolean hasNotification = false;
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (key.startsWith("gcm.notification.") || key.startsWith("gcm.n.")) {
                    hasNotification = true;
                }
                if (!(value instanceof String)
                        || key.startsWith("google.")
                        || key.startsWith("gcm.")
                        || "from".equals(key)
                        || "collapse_key".equals(key)
                        || "message_type".equals(key)) {
                    continue;
                }
                d.put(key, (String) value);
            }
        }
        this.data = Collections.unmodifiableMap(d);
        this.notification = hasNotification
                ? new Notification(pick(bundle, "gcm.notification.body", "gcm.n.body"))
                : null;
    }

    private static String pick(Bundle bundle, String key, String fallbackKey) {
        String v = bundle.getString(key);
        return v != null ? v : bundle.getString(fallbackKey);
    }

    /** The message's data payload; never null. */
    public Map<String, String> getData() {
        return data;
    }

    /** The notification payload, or null for a data-only message. */
    public Notification getNotification() {
        return notification;
    }

    /**
     * Only the body is carried; the SDK's Notification also offers a title, an icon and more.
     */
    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
