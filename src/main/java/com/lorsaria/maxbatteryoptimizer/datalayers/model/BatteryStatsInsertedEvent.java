package com.lorsaria.maxbatteryoptimizer.datalayers.model;

public class BatteryStatsInsertedEvent {

    private final long insertedAt;

    public BatteryStatsInsertedEvent(final long insertedAt) {
        this.insertedAt = insertedAt;
    }

    public long getStatsId() {
        return insertedAt;
    }
}
