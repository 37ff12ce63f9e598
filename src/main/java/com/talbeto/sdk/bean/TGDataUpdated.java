/*
 * Collects change reports from the watch: a type code and four boolean flags, each set on its own.
 */
package com.talbeto.sdk.bean;

/**
 * Which data the watch reports as changed on its side.
 */
public class TGDataUpdated {
    private int type;
    /**
     * All four start false, so a flag that was never set reads the same as one reported as
     * unchanged.
     */
    private boolean alarmUpdated1, firmwareError, alarmUpdated2, requestSyncWeather;

    public void setType(int type) { this.type = type; }
    public void setAlarmUpdated1(boolean alarmUpdated1) { this.alarmUpdated1 = alarmUpdated1; }
    public void setFirmwareError(boolean firmwareError) { this.firmwareError = firmwareError; }
    public void setAlarmUpdated2(boolean alarmUpdated2) { this.alarmUpdated2 = alarmUpdated2; }
    public void setRequestSyncWeather(boolean requestSyncWeather) { this.requestSyncWeather = requestSyncWeather; }
}
