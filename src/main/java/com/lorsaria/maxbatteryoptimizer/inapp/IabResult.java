/*
 * Wraps a billing operation's message so callers can read it through getMessage.
 */
package com.lorsaria.maxbatteryoptimizer.inapp;

/**
 * The response code and message of a billing operation.
 */
public class IabResult {
    private final String message;

    public IabResult(int response, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
