/*
 * Shared helpers that clear the static state these Robolectric tests would otherwise carry from
 * one test to the next, and that drive asynchronous work to completion. reset and startServers
 * both end in pointAt. pointAt sets the system properties for the server URLs and nulls
 * RetrofitProvider's cached instances, so the next request builds them again. waitFor and
 * awaitCalls poll with short sleeps while idling the main looper, so that answers posted from
 * OkHttp's threads get to run.
 */
package com.lorsaria.maxbatteryoptimizer;

import butterknife.internal.DebouncingOnClickListener;

import com.lorsaria.maxbatteryoptimizer.datalayers.retrofit.RetrofitProvider;
import com.lorsaria.maxbatteryoptimizer.datalayers.storage.AppPref;
import com.lorsaria.maxbatteryoptimizer.stubs.AdsServer;
import com.lorsaria.maxbatteryoptimizer.stubs.ConsentServer;
import com.lorsaria.maxbatteryoptimizer.stubs.StoreServer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;

/**
 * What the process would not carry from one test to the next: the preference singleton, ButterKnife's
 * click switch and the servers' addresses.
 */
public final class TestSupport {
    /**
     * Started once per JVM by startServers and kept across tests; the three fields stay null until
     * then.
     */
    public static ConsentServer consentServer;
    public static AdsServer adsServer;
    public static StoreServer storeServer;
    /**
     * A closed loopback port, so calls after reset fail as network errors, which
     * failuresAreReportedByName relies on.
     */
    private static final String CLOSED = "http://127.0.0.1:9/";

    private TestSupport() {
    }

    /**
     * Drops AppPref's singleton, which still holds the previous test's preferences, re-enables
     * ButterKnife's clicks, which a click whose main-looper turn never came leaves disabled, and
     * points the app's servers at a closed port.
     */
    public static void reset() {
        setStatic(AppPref.class, "instance", null);
        setStatic(DebouncingOnClickListener.class, "enabled", true);
        // The store details URL ends in the id query so that a package name can be appended to it
        // directly.
        pointAt(CLOSED, CLOSED, CLOSED + "store/apps/details?id=");
    }

    /** Starts the local consent, ads and store servers once and points the app at them. */
    public static void startServers() throws IOException {
        // Only consentServer is checked because the three servers are always started together.
        if (consentServer == null) {
            consentServer = ConsentServer.start(0);
            // The path is relative, so it resolves against the working directory, which must be
            // the one that holds the stubs folder.
            adsServer = AdsServer.start(0, new File("stubs/com/lorsaria/maxbatteryoptimizer/stubs/ads-catalogue.json"));
            storeServer = StoreServer.start(0);
        }
        pointAt(consentServer.baseUrl(), adsServer.baseUrl(), storeServer.baseUrl() + "store/apps/details?id=");
    }

    /** Points the app's server addresses at the given URLs and drops the clients built before. */
    private static void pointAt(String consentUrl, String adsUrl, String storeDetailsUrl) {
        System.setProperty("consent.base.url", consentUrl);
        System.setProperty("ads.base.url", adsUrl);
        System.setProperty("store.details.url", storeDetailsUrl);
        // Nulling the cached Retrofit instances keeps clients built for the previous URLs from
        // being reused.
        setStatic(RetrofitProvider.class, "retrofit", null);
        setStatic(RetrofitProvider.class, "consentRetrofit", null);
        setStatic(RetrofitProvider.class, "adRetrofit", null);
    }

    /**
     * Waits until the app's HTTP calls have answered, so that an answer from a test's server, such
     * as a stored consent, does not land in the next test.
     */
    public static void awaitCalls() throws Exception {
        Field field = RetrofitProvider.class.getDeclaredField("okHttpClient");
        field.setAccessible(true);
        OkHttpClient client = (OkHttpClient) field.get(null);
        // A null client means no call was made. The client is read only once, so a client built
        // during the wait is not watched.
        waitFor(() -> client == null || client.dispatcher().runningCallsCount() == 0);
    }

    /** Runs the main looper until the condition holds, for answers that arrive from a server thread. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds of 50 ms, about five seconds, and then one final check fails with an
        // AssertionError.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            // Only fields declared on the class itself are found, not inherited ones; a missing
            // field fails the test as an AssertionError.
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
