package com.talbeto.sdk.bean;

/**
 * Do-not-disturb setting: on or off.
 */
public class TGNotDisturbConfig {
    private boolean onOff;

    public boolean getOnOff() { return onOff; }
    public void setOnOff(boolean onOff) { this.onOff = onOff; }
}
