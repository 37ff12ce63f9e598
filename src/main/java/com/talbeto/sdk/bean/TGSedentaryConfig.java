/*
 * Holds sedentary reminder settings: a main switch, a start and stop window, a noon window with
 * its own switch, and an interval. Every time is split into separate hour and minute ints, and
 * each field is set and read on its own with no checks between them.
 */
package com.talbeto.sdk.bean;

/**
 * Sedentary reminder switch, window, noon break and interval.
 */
public class TGSedentaryConfig {
    /**
     * Times are split with no range check; e.g. a 09:00 to 18:00 window is startHour 9,
     * startMinute 0, stopHour 18 and stopMinute 0. Nothing checks that a stop comes after its
     * start or that the noon window lies inside the main one.
     */
    private int startHour, startMinute, stopHour, stopMinute, noontimeStartHour, noontimeStartMinute, noontimeStopHour, noontimeStopMinute, interval;
    /**
     * The two switches are independent and start false; turning either off leaves the stored times
     * in place.
     */
    private boolean onOff, noontimeOnOff;

    public boolean getOnOff() { return onOff; }
    public void setOnOff(boolean onOff) { this.onOff = onOff; }

    public int getStartHour() { return startHour; }
    public void setStartHour(int startHour) { this.startHour = startHour; }
    public int getStartMinute() { return startMinute; }
    public void setStartMinute(int startMinute) { this.startMinute = startMinute; }
    public int getStopHour() { return stopHour; }
    public void setStopHour(int stopHour) { this.stopHour = stopHour; }
    public int getStopMinute() { return stopMinute; }
    public void setStopMinute(int stopMinute) { this.stopMinute = stopMinute; }
    public boolean getNoontimeOnOff() { return noontimeOnOff; }
    public void setNoontimeOnOff(boolean noontimeOnOff) { this.noontimeOnOff = noontimeOnOff; }
    public int getNoontimeStartHour() { return noontimeStartHour; }
    public void setNoontimeStartHour(int noontimeStartHour) { this.noontimeStartHour = noontimeStartHour; }
    public int getNoontimeStartMinute() { return noontimeStartMinute; }
    public void setNoontimeStartMinute(int noontimeStartMinute) { this.noontimeStartMinute = noontimeStartMinute; }
    public int getNoontimeStopHour() { return noontimeStopHour; }
    public void setNoontimeStopHour(int noontimeStopHour) { this.noontimeStopHour = noontimeStopHour; }
    public int getNoontimeStopMinute() { return noontimeStopMinute; }
    public void setNoontimeStopMinute(int noontimeStopMinute) { this.noontimeStopMinute = noontimeStopMinute; }
    public int getInterval() { return interval; }
    /**
     * Stored as given; no unit or lower bound is enforced here, so 0 is accepted.
     */
    public void setInterval(int interval) { this.interval = interval; }
}
