/*
 * Holds a GPS run state and a valid-hours count, each set on its own.
 */
package com.talbeto.sdk.bean;

/**
 * GPS run state.
 */
public class TGGpsStatus {
    private int runStatus, validHours;

    public void setRunStatus(int runStatus) { this.runStatus = runStatus; }
    public void setValidHours(int validHours) { this.validHours = validHours; }
}
