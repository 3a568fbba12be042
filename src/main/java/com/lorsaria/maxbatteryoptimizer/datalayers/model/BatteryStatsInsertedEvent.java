/*
 * Immutable value object wrapping a single long stats ID set at construction.
 */
package com.lorsaria.maxbatteryoptimizer.datalayers.model;

public class BatteryStatsInsertedEvent {

    private final long statsId;

    public BatteryStatsInsertedEvent(final long statsId) {
        this.statsId = statsId;
    }

    public long getStatsId() {
        return statsId;
    }
}
