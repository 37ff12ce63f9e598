/*
 * Holds one page of SpO2 samples: a page offset and startTime, a Date, a haveMoreData flag and the
 * sample list. Each ItemBean carries its own utcSeconds, the SpO2 value and a heart rate, all
 * ints.
 */
package com.talbeto.sdk.bean;

import java.util.Date;
import java.util.List;

/**
 * One page of SpO2 samples.
 */
public class TGSyncSpo2 {
    /**
     * startTime is a plain int kept apart from date; nothing here links the two.
     */
    private int offset, startTime;
    private boolean haveMoreData;
    private Date date;
    private List<ItemBean> items;

    public void setOffset(int offset) { this.offset = offset; }
    /**
     * False until set, which reads as no further page.
     */
    public boolean isHaveMoreData() { return haveMoreData; }
    public void setHaveMoreData(boolean haveMoreData) { this.haveMoreData = haveMoreData; }
    public Date getDate() { return date; }
    public void setDate(Date date) { this.date = date; }
    public void setStartTime(int startTime) { this.startTime = startTime; }
    public List<ItemBean> getItems() { return items; }
    public void setItems(List<ItemBean> items) { this.items = items; }

    /** One SpO2 sample. */
    public static class ItemBean {
        /**
         * utcSeconds is an int per sample, so each sample keeps its own time independent of the
         * page's date.
         */
        private int utcSeconds, value, heartRate;

        public int getUtcSeconds() { return utcSeconds; }
        public void setUtcSeconds(int utcSeconds) { this.utcSeconds = utcSeconds; }
        public int getValue() { return value; }
        public void setValue(int value) { this.value = value; }
        public int getHeartRate() { return heartRate; }
        public void setHeartRate(int heartRate) { this.heartRate = heartRate; }
    }
}
