/*
 * Stores device details as ten int fields and one boolean, each filled by its own setter; nothing
 * is parsed or checked here, so values keep whatever encoding the caller used.
 */
package com.talbeto.sdk.bean;

/**
 * Device details read from the watch.
 */
public class TGDeviceInfo {
    /**
     * Every int starts at 0 on a new object, so an unset field cannot be told apart from a
     * reported 0.
     */
    private int id, versionCode, runMode, batteryStatus, energe, pairFlag, rebootFlag, bindConfirm, platform, resFlag;
    /**
     * Set apart from versionCode and starts false.
     */
    private boolean hasDetailVersion;

    public void setId(int id) { this.id = id; }
    public void setVersionCode(int versionCode) { this.versionCode = versionCode; }
    public void setRunMode(int runMode) { this.runMode = runMode; }
    public void setBatteryStatus(int batteryStatus) { this.batteryStatus = batteryStatus; }
    public void setEnerge(int energe) { this.energe = energe; }
    public void setPairFlag(int pairFlag) { this.pairFlag = pairFlag; }
    public void setRebootFlag(int rebootFlag) { this.rebootFlag = rebootFlag; }
    public void setHasDetailVersion(boolean hasDetailVersion) { this.hasDetailVersion = hasDetailVersion; }
    public void setBindConfirm(int bindConfirm) { this.bindConfirm = bindConfirm; }
    public void setPlatform(int platform) { this.platform = platform; }
    public void setResFlag(int resFlag) { this.resFlag = resFlag; }
}
