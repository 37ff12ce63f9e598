/*
 * Holds live totals for steps, calories, distance and active time plus the current heart rate,
 * each set by its own setter.
 */
package com.talbeto.sdk.bean;

/**
 * Live totals from the watch.
 */
public class TGRealTimeData {
    /**
     * Plain ints with no unit fixed here; all start at 0 until set.
     */
    private int totalSteps, totalCalories, totalDistances, totalActiveTime, heartRate;

    public void setTotalSteps(int totalSteps) { this.totalSteps = totalSteps; }
    public void setTotalCalories(int totalCalories) { this.totalCalories = totalCalories; }
    public void setTotalDistances(int totalDistances) { this.totalDistances = totalDistances; }
    public void setTotalActiveTime(int totalActiveTime) { this.totalActiveTime = totalActiveTime; }
    public void setHeartRate(int heartRate) { this.heartRate = heartRate; }
}
