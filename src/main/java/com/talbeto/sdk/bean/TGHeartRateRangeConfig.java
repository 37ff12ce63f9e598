/*
 * Holds a lower and an upper heart rate bound, each with its own enable flag.
 */
package com.talbeto.sdk.bean;

/**
 * Heart rate alert bounds.
 */
public class TGHeartRateRangeConfig {
    /**
     * Each flag is independent of its value: a bound stays stored while its flag is false, and
     * nothing checks that minHr is below maxHr.
     */
    private boolean enableMin, enableMax;
    private int maxHr, minHr;

    public boolean getEnableMin() { return enableMin; }
    public void setEnableMin(boolean enableMin) { this.enableMin = enableMin; }
    public boolean getEnableMax() { return enableMax; }
    public void setEnableMax(boolean enableMax) { this.enableMax = enableMax; }
    public int getMaxHr() { return maxHr; }
    public void setMaxHr(int maxHr) { this.maxHr = maxHr; }
    public int getMinHr() { return minHr; }
    public void setMinHr(int minHr) { this.minHr = minHr; }
}
