/*
 * Holds one page of GPS track points: a page offset, a haveMoreData flag, a date and a list of
 * ItemBean points. Each point has its own int offset and longitude and latitude as doubles.
 */
package com.talbeto.sdk.bean;

import java.util.Date;
import java.util.List;

/**
 * One page of GPS track points.
 */
public class TGSyncGps {
    private int offset;
    /**
     * False until set, so a page whose setter never ran reads as the last one.
     */
    private boolean haveMoreData;
    private Date date;
    private List<ItemBean> items;

    public void setOffset(int offset) { this.offset = offset; }
    public void setHaveMoreData(boolean haveMoreData) { this.haveMoreData = haveMoreData; }
    public void setDate(Date date) { this.date = date; }
    /**
     * Stored as passed, without a copy.
     */
    public void setItems(List<ItemBean> items) { this.items = items; }

    /** One track point. */
    public static class ItemBean {
        private int offset;
        private double longitude, latitude;

        public void setOffset(int offset) { this.offset = offset; }
        public void setLongitude(double longitude) { this.longitude = longitude; }
        public void setLatitude(double latitude) { this.latitude = latitude; }
    }
}
