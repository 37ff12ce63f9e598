/*
 * Holds one battery reading: type, voltage, status, level and the last charging time, each filled
 * by its own setter; getLevel reads the level back.
 */
package com.talbeto.sdk.bean;

import java.util.Date;

/**
 * Battery state read from the watch.
 */
public class TGBatteryInfo {
    private int type, voltage, status, level;
    /**
     * Stays null until setLastCharging is called.
     */
    private Date lastCharging;

    public void setType(int type) { this.type = type; }
    public void setVoltage(int voltage) { this.voltage = voltage; }
    public void setStatus(int status) { this.status = status; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public void setLastCharging(Date lastCharging) { this.lastCharging = lastCharging; }
}
