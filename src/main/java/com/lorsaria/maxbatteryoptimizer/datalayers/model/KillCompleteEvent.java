/*
 * Immutable value object carrying one boolean flag, set once at construction and read through
 * getKillStatus.
 */
package com.lorsaria.maxbatteryoptimizer.datalayers.model;

public class KillCompleteEvent {
    private final boolean isKillCompleted;

    public KillCompleteEvent(boolean isKillCompleted) {
        this.isKillCompleted = isKillCompleted;
    }

    public boolean getKillStatus() {
        return isKillCompleted;
    }
}
