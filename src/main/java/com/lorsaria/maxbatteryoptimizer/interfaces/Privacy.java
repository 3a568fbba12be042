/*
 * Callback with one method, invoked to react to privacy acceptance.
 */
package com.lorsaria.maxbatteryoptimizer.interfaces;

public interface Privacy {
  void onPrivacyAccepted();
}
