/*
 * Holds heart rate measuring settings: a mode, an interval, a hasRange switch and a start and stop
 * time each split into hour and minute fields.
 */
package com.talbeto.sdk.bean;

/**
 * When and how often the watch measures heart rate.
 */
public class TGHeartRateMonitoringModeConfig {
    /**
     * The start and stop fields keep their values whatever hasRange holds; nothing here clears or
     * checks them.
     */
    private boolean hasRange;
    /**
     * Hours and minutes are plain ints with no range check; e.g. a 22:30 stop is stopHour 22 and
     * stopMinute 30, never combined into one value.
     */
    private int startHour, startMinute, interval, stopHour, stopMinute, mode;

    public boolean isHasRange() { return hasRange; }
    public void setHasRange(boolean hasRange) { this.hasRange = hasRange; }
    public int getStartHour() { return startHour; }
    public void setStartHour(int startHour) { this.startHour = startHour; }
    public int getStartMinute() { return startMinute; }
    public void setStartMinute(int startMinute) { this.startMinute = startMinute; }
    public int getInterval() { return interval; }
    public void setInterval(int interval) { this.interval = interval; }
    public int getStopHour() { return stopHour; }
    public void setStopHour(int stopHour) { this.stopHour = stopHour; }
    public int getStopMinute() { return stopMinute; }
    public void setStopMinute(int stopMinute) { this.stopMinute = stopMinute; }
    public int getMode() { return mode; }
    public void setMode(int mode) { this.mode = mode; }
}
