// Stand-in for the AdMob SDK's AdRequest: an immutable request carrying
// per-adapter network extras and test device ids. Stand-in only.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AdRequest {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private final Map<Class<?>, Bundle> networkExtras;
    private final List<String> testDevices;

    private AdRequest(Builder builder) {
        this.networkExtras = Collections.unmodifiableMap(new HashMap<Class<?>, Bundle>(builder.networkExtras));
        this.testDevices = Collections.unmodifiableList(new ArrayList<String>(builder.testDevices));
    }

    /** Returns the extras registered for the given adapter class, or null if none. */
    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
        return networkExtras.get(adapterClass);
    }

    public static final class Builder {
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<Class<?>, Bundle>();
        private final List<String> testDevices = new ArrayList<String>();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        /**
         * The ids are kept, but nothing here reads them, whereas the SDK serves test ads to those
         * devices.
         */
        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
