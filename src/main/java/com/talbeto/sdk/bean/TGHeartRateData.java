/*
 * Holds one day of heart rate: a date, a minute offset, counts, zone thresholds with minutes per
 * zone, and a list of samples. Each ItemBean keeps a gap in minutes and a rate, so a sample's time
 * comes from adding the gaps in list order; e.g. offsets 5, 10 and 10 place samples 5, 15 and 25
 * minutes after the starting point. Counts, zones and samples are set independently, and nothing
 * here derives one from another.
 */
package com.talbeto.sdk.bean;

import java.util.ArrayList;
import java.util.Date;

/**
 * One day of heart rate from the watch.
 */
public class TGHeartRateData {
    private Date date;
    /**
     * Each zone has a threshold and a minutes field, set separately; nothing checks that
     * thresholds rise from one zone to the next.
     */
    private int minuteOffset, silentHr, itemCount, packetCount, burnFatThreshold, aerobicThreshold, limitThreshold, burnFatMinutes, aerobicMinutes, limitMinutes, warmUpThreshold, warmUpMinutes, anaerobicThreshold, anaerobicMinutes;
    /**
     * Null until setItems; the list is stored by reference, not copied, so later changes by the
     * caller show through.
     */
    private ArrayList<ItemBean> items;

    public Date getDate() { return date; }
    public void setDate(Date date) { this.date = date; }
    public int getMinuteOffset() { return minuteOffset; }
    public void setMinuteOffset(int minuteOffset) { this.minuteOffset = minuteOffset; }
    public void setSilentHr(int silentHr) { this.silentHr = silentHr; }
    public int getItemCount() { return itemCount; }
    /**
     * Set on its own; nothing here keeps it equal to items.size().
     */
    public void setItemCount(int itemCount) { this.itemCount = itemCount; }
    public void setPacketCount(int packetCount) { this.packetCount = packetCount; }
    public void setBurnFatThreshold(int burnFatThreshold) { this.burnFatThreshold = burnFatThreshold; }
    public void setAerobicThreshold(int aerobicThreshold) { this.aerobicThreshold = aerobicThreshold; }
    public void setLimitThreshold(int limitThreshold) { this.limitThreshold = limitThreshold; }
    public void setBurnFatMinutes(int burnFatMinutes) { this.burnFatMinutes = burnFatMinutes; }
    public void setAerobicMinutes(int aerobicMinutes) { this.aerobicMinutes = aerobicMinutes; }
    public void setLimitMinutes(int limitMinutes) { this.limitMinutes = limitMinutes; }
    public void setWarmUpThreshold(int warmUpThreshold) { this.warmUpThreshold = warmUpThreshold; }
    public void setWarmUpMinutes(int warmUpMinutes) { this.warmUpMinutes = warmUpMinutes; }
    public void setAnaerobicThreshold(int anaerobicThreshold) { this.anaerobicThreshold = anaerobicThreshold; }
    public void setAnaerobicMinutes(int anaerobicMinutes) { this.anaerobicMinutes = anaerobicMinutes; }
    public ArrayList<ItemBean> getItems() { return items; }
    public void setItems(ArrayList<ItemBean> items) { this.items = items; }

    /** One sample: minutes after the previous one, and the rate. */
    public static class ItemBean {
        /**
         * Fixed at construction with no setters, so a sample is changed only by replacing the
         * ItemBean.
         */
        private int offset, data;

        public ItemBean(int offset, int data) {
            this.offset = offset;
            this.data = data;
        }

        public int getOffset() { return offset; }
        public int getData() { return data; }
    }
}
