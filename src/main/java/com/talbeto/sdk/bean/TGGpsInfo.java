/*
 * Holds GPS module details: error codes, firmware and AGPS values, a date, a start mode and gns,
 * each stored as given by its setter with no checks.
 */
package com.talbeto.sdk.bean;

import java.util.Date;

/**
 * GPS module details.
 */
public class TGGpsInfo {
    private int errCode, fwVersion, agpsInfo, agpsErrorCode, startMode, gns;
    /**
     * Stays null until setDate runs, while the int fields start at 0.
     */
    private Date date;

    public void setErrCode(int errCode) { this.errCode = errCode; }
    public void setFwVersion(int fwVersion) { this.fwVersion = fwVersion; }
    public void setAgpsInfo(int agpsInfo) { this.agpsInfo = agpsInfo; }
    public void setAgpsErrorCode(int agpsErrorCode) { this.agpsErrorCode = agpsErrorCode; }
    public void setDate(Date date) { this.date = date; }
    public void setStartMode(int startMode) { this.startMode = startMode; }
    public void setGns(int gns) { this.gns = gns; }
}
