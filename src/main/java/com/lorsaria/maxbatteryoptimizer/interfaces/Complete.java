/*
 * Callback with a single method that signals that a task has finished.
 */
package com.lorsaria.maxbatteryoptimizer.interfaces;

public interface Complete {
  void onComplete();
}
