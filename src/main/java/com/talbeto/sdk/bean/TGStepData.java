/*
 * Holds one day of step records from the watch: day-level totals as int fields plus a list of
 * per-slot ItemBean entries. Everything is filled through setters. Getters return what was stored,
 * with nothing computed. The date and the item list come back as the same objects that were set.
 */
package com.talbeto.sdk.bean;

import java.util.ArrayList;
import java.util.Date;

/**
 * One day of steps from the watch.
 */
public class TGStepData {
    private Date date;
    /**
     * Each field starts at 0 until its setter runs. itemCount is stored on its own, so nothing
     * here keeps it equal to items.size().
     */
    private int minuteOffset, perMinute, itemCount, packetCount, totalSteps, totalCal, totalDistance, totalActiveTime;
    /**
     * Null until setItems runs; the list passed in is kept by reference, so later changes to it
     * show through getItems.
     */
    private ArrayList<ItemBean> items;

    public Date getDate() { return date; }
    public void setDate(Date date) { this.date = date; }
    public int getMinuteOffset() { return minuteOffset; }
    public void setMinuteOffset(int minuteOffset) { this.minuteOffset = minuteOffset; }
    public void setPerMinute(int perMinute) { this.perMinute = perMinute; }
    public int getItemCount() { return itemCount; }
    public void setItemCount(int itemCount) { this.itemCount = itemCount; }
    public void setPacketCount(int packetCount) { this.packetCount = packetCount; }
    public void setTotalSteps(int totalSteps) { this.totalSteps = totalSteps; }
    public void setTotalCal(int totalCal) { this.totalCal = totalCal; }
    public void setTotalDistance(int totalDistance) { this.totalDistance = totalDistance; }
    public void setTotalActiveTime(int totalActiveTime) { this.totalActiveTime = totalActiveTime; }
    public ArrayList<ItemBean> getItems() { return items; }
    public void setItems(ArrayList<ItemBean> items) { this.items = items; }

    /** One slot of steps. */
    public static class ItemBean {
        /**
         * Per-slot values, each 0 until set; slots have no time of their own here, only their
         * position in the day's list.
         */
        private int mode, stepCount, activeTime, calories, distance;

        public void setMode(int mode) { this.mode = mode; }
        public int getStepCount() { return stepCount; }
        public void setStepCount(int stepCount) { this.stepCount = stepCount; }
        public int getActiveTime() { return activeTime; }
        public void setActiveTime(int activeTime) { this.activeTime = activeTime; }
        public int getCalories() { return calories; }
        public void setCalories(int calories) { this.calories = calories; }
        public int getDistance() { return distance; }
        public void setDistance(int distance) { this.distance = distance; }
    }
}
