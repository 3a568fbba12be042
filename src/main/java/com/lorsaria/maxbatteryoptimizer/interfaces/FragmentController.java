/*
 * Interface with no methods; BaseFragment keeps the host activity when it implements it.
 */
package com.lorsaria.maxbatteryoptimizer.interfaces;

public interface FragmentController {
}
