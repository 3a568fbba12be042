/*
 * Builds a Retrofit client for each of three base URLs on first use and hands out service proxies
 * from them. All three share one lazily built OkHttpClient with 60-second connect and read
 * timeouts and a body-level logging interceptor. The ad and consent base URLs come from JVM system
 * properties with fallbacks, while the default client's URL is fixed. Callers pick the client by
 * calling createConsentService, createAdService or the instance method createService.
 */
package com.lorsaria.maxbatteryoptimizer.datalayers.retrofit;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitProvider {

    private static OkHttpClient okHttpClient;
    private static Retrofit retrofit;
    private static Retrofit consentRetrofit;
    private static Retrofit adRetrofit;

    private static HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
        @Override
        public void log(final String message) {
        }
    })
            .setLevel(HttpLoggingInterceptor.Level.BODY);

    /**
     * Built once and reused, so every Retrofit instance shares its connection pool, timeouts and
     * interceptor.
     */
    private static OkHttpClient getHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .addInterceptor(loggingInterceptor).build();
        }
        return okHttpClient;
    }

    private static Retrofit getAdRetrofit() {
        if (adRetrofit != null) {
            return adRetrofit;
        }

        // The system property is read only on the first call, so changing it afterwards has no
        // effect on the cached instance; Retrofit rejects a base URL that lacks a trailing slash.
        adRetrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("ads.base.url", "http://ads.example/"))
                .client(getHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return adRetrofit;
    }

    private static Retrofit getRetrofit() {
        if (retrofit != null) {
            return retrofit;
        }
        retrofit = new Retrofit.Builder()
                .baseUrl("http://ads.example/")
                .client(getHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit;
    }

    private static Retrofit getRetrofitForConsent() {
        if (consentRetrofit != null) {
            return consentRetrofit;
        }
        consentRetrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("consent.base.url", "http://consent.example:8081/"))
                .client(getHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return consentRetrofit;
    }

    static public <S> S createConsentService(Class<S> serviceClass) {
        Retrofit retrofit = getRetrofitForConsent();
        return retrofit.create(serviceClass);
    }
    public static <S> S createAdService(Class<S> serviceClass) {
        Retrofit retrofit = getAdRetrofit();
        return retrofit.create(serviceClass);
    }
    /**
     * Unlike the two static factories, this needs a RetrofitProvider instance, though it touches
     * only static state.
     */
    public <S> S createService(Class<S> serviceClass) {
        Retrofit retrofit = getRetrofit();
        return retrofit.create(serviceClass);
    }
}
