/*
 * Empty interface; it declares no methods for implementers to provide.
 */
package com.lorsaria.maxbatteryoptimizer.interfaces;

public interface IAccessibilityTasks {
}
