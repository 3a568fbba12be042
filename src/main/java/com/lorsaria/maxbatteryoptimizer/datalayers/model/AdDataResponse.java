/*
 * Gson fills the fields from the ads server's JSON by name, so the field names must match the JSON
 * keys.
 */
package com.lorsaria.maxbatteryoptimizer.datalayers.model;

import java.util.List;

/**
 * The ads server's answer for this app's key: its ad categories and the ads' privacy policy.
 */
public class AdDataResponse {
    private String privacyUrl;
    private List<AdCategory> data;

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    public List<AdCategory> getData() {
        return data;
    }

    /**
     * StartActivity reads only the first of these categories.
     */
    public static class AdCategory {
        private List<AdsOfThisCategory> adsOfThisCategory;

        public List<AdsOfThisCategory> getAdsOfThisCategory() {
            return adsOfThisCategory;
        }
    }
}
