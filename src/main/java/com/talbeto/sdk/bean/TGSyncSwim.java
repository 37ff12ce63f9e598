/*
 * Holds one page of swim data: session totals such as calories, distance, trips, duration, average
 * swolf, strokes, posture and pool distance. Alongside them sit a page offset, a date, a
 * haveMoreData flag and the list of per-length ItemBean entries. All values are ints that start at
 * 0 until their setter runs.
 */
package com.talbeto.sdk.bean;

import java.util.Date;
import java.util.List;

/**
 * One page of swim data.
 */
public class TGSyncSwim {
    /**
     * distance and confirmDistance are separate fields with no rule between them. posture here is
     * the session value, while each ItemBean has its own.
     */
    private int offset, type, calories, distance, confirmDistance, trips, duration, avgSwolf, totalStrokes, posture, poolDistance;
    private boolean haveMoreData;
    private Date date;
    /**
     * Null until setItems runs, and kept by reference when set.
     */
    private List<ItemBean> items;

    public void setOffset(int offset) { this.offset = offset; }
    public void setHaveMoreData(boolean haveMoreData) { this.haveMoreData = haveMoreData; }
    public void setDate(Date date) { this.date = date; }
    public void setType(int type) { this.type = type; }
    public int getCalories() { return calories; }
    public void setCalories(int calories) { this.calories = calories; }
    public void setDistance(int distance) { this.distance = distance; }
    public int getConfirmDistance() { return confirmDistance; }
    public void setConfirmDistance(int confirmDistance) { this.confirmDistance = confirmDistance; }
    public void setTrips(int trips) { this.trips = trips; }
    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }
    public void setAvgSwolf(int avgSwolf) { this.avgSwolf = avgSwolf; }
    public void setTotalStrokes(int totalStrokes) { this.totalStrokes = totalStrokes; }
    public void setPosture(int posture) { this.posture = posture; }
    public void setPoolDistance(int poolDistance) { this.poolDistance = poolDistance; }
    public void setItems(List<ItemBean> items) { this.items = items; }

    /** One swim length. */
    public static class ItemBean {
        /**
         * Per-length values, stored independently of the session totals; nothing sums them into
         * calories, distance or totalStrokes.
         */
        private int swolf, posture, strokesNum, duration, distance;

        public void setSwolf(int swolf) { this.swolf = swolf; }
        public void setPosture(int posture) { this.posture = posture; }
        public void setStrokesNum(int strokesNum) { this.strokesNum = strokesNum; }
        public void setDuration(int duration) { this.duration = duration; }
        public void setDistance(int distance) { this.distance = distance; }
    }
}
