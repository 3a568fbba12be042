/*
 * Callback reporting whether an ad load succeeded, as one boolean.
 */
package com.lorsaria.maxbatteryoptimizer.datalayers.serverad;

public interface OnAdLoaded {
    void adLoad(boolean isLoad);
}
