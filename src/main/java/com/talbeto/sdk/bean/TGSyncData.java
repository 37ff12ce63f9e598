/*
 * Holds how many records of each kind wait on the watch, plus totalSize, as plain ints set one by
 * one. Each starts at 0, and nothing here checks that the per-kind counts add up to totalSize.
 */
package com.talbeto.sdk.bean;

/**
 * Counts of records waiting on the watch.
 */
public class TGSyncData {
    private int totalSize, activityCount, gpsCount, spo2Count, swimCount, pressCount, heartRateCount;

    public void setTotalSize(int totalSize) { this.totalSize = totalSize; }
    public void setActivityCount(int activityCount) { this.activityCount = activityCount; }
    public void setGpsCount(int gpsCount) { this.gpsCount = gpsCount; }
    public void setSpo2Count(int spo2Count) { this.spo2Count = spo2Count; }
    public void setSwimCount(int swimCount) { this.swimCount = swimCount; }
    public void setPressCount(int pressCount) { this.pressCount = pressCount; }
    public void setHeartRateCount(int heartRateCount) { this.heartRateCount = heartRateCount; }
}
