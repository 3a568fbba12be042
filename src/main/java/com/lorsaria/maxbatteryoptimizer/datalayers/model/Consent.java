/*
 * Gson fills both fields from the consent server's JSON. requestConsent shows privacyPolicy only
 * when eeaUser is true.
 */
package com.lorsaria.maxbatteryoptimizer.datalayers.model;

/**
 * The consent server's answer: whether the user is in the EEA, and the policy shown to such users.
 */
public class Consent {
    private boolean eeaUser;
    private String privacyPolicy;

    public boolean isEeaUser() {
        return eeaUser;
    }

    public String getPrivacyPolicy() {
        return privacyPolicy;
    }
}
