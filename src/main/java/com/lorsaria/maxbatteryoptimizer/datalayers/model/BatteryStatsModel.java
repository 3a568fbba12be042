/*
 * Plain holder of one BATTERY_STATS row, filled field by field through setters, with no checks on
 * the values. The id matches the row's key, and time is kept as a long, so it can hold a
 * millisecond timestamp without overflow.
 */
package com.lorsaria.maxbatteryoptimizer.datalayers.model;

/**
 * One row of the BATTERY_STATS table.
 */
public class BatteryStatsModel {
    private int id;
    private long time;
    private int isCharging;
    private int level;
    private int health;
    private double voltage;
    private int capacity;
    private int temperature;
    /**
     * remainingMinutes has a setter but no getter, so it can be set on the model but not read back
     * from it.
     */
    private int remainingMinutes;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getIsCharging() {
        return isCharging;
    }

    public void setIsCharging(int isCharging) {
        this.isCharging = isCharging;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getHealth() {
        return health;
    }

    public void setHealth(int health) {
        this.health = health;
    }

    public double getVoltage() {
        return voltage;
    }

    public void setVoltage(double voltage) {
        this.voltage = voltage;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public void setRemainingMinutes(int remainingMinutes) {
        this.remainingMinutes = remainingMinutes;
    }
}
