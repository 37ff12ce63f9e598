package com.talbeto.sdk.bean;

/**
 * How many days of each kind of health data the watch holds.
 */
public class TGHealthData {
    private int stepDay, sleepDay, heartRateDay, bpDay;

    public int getStepDay() { return stepDay; }
    public void setStepDay(int stepDay) { this.stepDay = stepDay; }
    public int getSleepDay() { return sleepDay; }
    public void setSleepDay(int sleepDay) { this.sleepDay = sleepDay; }
    public int getHeartRateDay() { return heartRateDay; }
    public void setHeartRateDay(int heartRateDay) { this.heartRateDay = heartRateDay; }
    public void setBpDay(int bpDay) { this.bpDay = bpDay; }
}
