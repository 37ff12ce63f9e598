package com.talbeto.sdk.bean;

/**
 * Raise-wrist-to-wake setting: on or off.
 */
public class TGRaiseWristConfig {
    private boolean onOff;

    public boolean getOnOff() { return onOff; }
    public void setOnOff(boolean onOff) { this.onOff = onOff; }
}
