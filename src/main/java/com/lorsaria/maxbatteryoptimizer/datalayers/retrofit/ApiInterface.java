/*
 * Describes three Retrofit endpoints, each returning an unexecuted Call: a consent fetch built
 * from a query map, a consent choice posted as a JSON body, and an ad fetch by app key.
 */
package com.lorsaria.maxbatteryoptimizer.datalayers.retrofit;

import com.lorsaria.maxbatteryoptimizer.datalayers.model.AdDataResponse;
import com.lorsaria.maxbatteryoptimizer.datalayers.model.Consent;
import com.lorsaria.maxbatteryoptimizer.datalayers.model.ConsentResponse;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface ApiInterface {

    @GET(value = "/consent/privacy-policy")
    Call<Consent> getConsent(@QueryMap HashMap<String, Object> request);

    /**
     * Having no leading slash, this path resolves under the base URL's own path, while the two
     * paths starting with a slash resolve from the host root.
     */
    @POST(value = "consent/policy-button")
    Call<ConsentResponse> postSelection(@Body HashMap<String, Object> request);
    @GET(value = "/app/getAds")
    Call<AdDataResponse> getServerAdsUsingAppKey(@Query(value = "appKey") String appKey);
}
