/*
 * Holds one night of sleep: a date, an end time as hour and minute, totals and counts per sleep
 * state, a score, and a list of ItemBean stretches each giving a status and a duration in minutes.
 * Totals and the list are set separately, so nothing here keeps totalMinute equal to the sum of
 * durations or itemCount equal to the list size; e.g. stretches of 30, 90 and 45 minutes add up to
 * 165, which a caller can compare with getTotalMinute.
 */
package com.talbeto.sdk.bean;

import java.util.ArrayList;
import java.util.Date;

/**
 * One night of sleep from the watch.
 */
public class TGSleepData {
    private Date date;
    /**
     * All start at 0 and are stored as given, with no range check on endHour or endMinute.
     */
    private int endHour, endMinute, totalMinute, itemCount, packetCount, lightCount, deepCount, wakeCount, lightMinute, deepMinute, sleepScore, eyeMoveCount, eyeMoveMinute;
    /**
     * Null until setItems; the list is stored by reference, not copied, so later changes by the
     * caller show through.
     */
    private ArrayList<ItemBean> items;

    public Date getDate() { return date; }
    public void setDate(Date date) { this.date = date; }
    public int getEndHour() { return endHour; }
    public void setEndHour(int endHour) { this.endHour = endHour; }
    public int getEndMinute() { return endMinute; }
    public void setEndMinute(int endMinute) { this.endMinute = endMinute; }
    public int getTotalMinute() { return totalMinute; }
    public void setTotalMinute(int totalMinute) { this.totalMinute = totalMinute; }
    public int getItemCount() { return itemCount; }
    public void setItemCount(int itemCount) { this.itemCount = itemCount; }
    public void setPacketCount(int packetCount) { this.packetCount = packetCount; }
    public void setLightCount(int lightCount) { this.lightCount = lightCount; }
    public void setDeepCount(int deepCount) { this.deepCount = deepCount; }
    public int getWakeCount() { return wakeCount; }
    public void setWakeCount(int wakeCount) { this.wakeCount = wakeCount; }
    public int getLightMinute() { return lightMinute; }
    public void setLightMinute(int lightMinute) { this.lightMinute = lightMinute; }
    public int getDeepMinute() { return deepMinute; }
    public void setDeepMinute(int deepMinute) { this.deepMinute = deepMinute; }
    public void setSleepScore(int sleepScore) { this.sleepScore = sleepScore; }
    public void setEyeMoveCount(int eyeMoveCount) { this.eyeMoveCount = eyeMoveCount; }
    public int getEyeMoveMinute() { return eyeMoveMinute; }
    public void setEyeMoveMinute(int eyeMoveMinute) { this.eyeMoveMinute = eyeMoveMinute; }
    public ArrayList<ItemBean> getItems() { return items; }
    public void setItems(ArrayList<ItemBean> items) { this.items = items; }

    /** One stretch of one sleep state, in minutes. */
    public static class ItemBean {
        /**
         * Both start at 0; status is an int code whose meaning is not fixed here.
         */
        private int status, duration;

        public int getStatus() { return status; }
        public void setStatus(int status) { this.status = status; }
        public int getDuration() { return duration; }
        public void setDuration(int duration) { this.duration = duration; }
    }
}
