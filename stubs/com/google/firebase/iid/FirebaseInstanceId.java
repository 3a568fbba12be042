// Stand-in for Firebase's FirebaseInstanceId: issues one random token per
// process (no Google servers involved) and returns it on every call.
// Stand-in only.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    private String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getToken() {
        // The token is never null here, whereas the SDK's getToken may return null until a token
        // has been issued.
        if (token == null) {
            // 64 hex chars from two random UUIDs
            token = UUID.randomUUID().toString().replace("-", "")
                    + UUID.randomUUID().toString().replace("-", "");
        }
        return token;
    }
}
