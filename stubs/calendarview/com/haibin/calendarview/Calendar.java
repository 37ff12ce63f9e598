// Stands in for CalendarView's day bean (com.haibin.calendarview.Calendar): year, 1-based month, day, a scheme mark;
// toString gives yyyyMMdd, the key of scheme maps.
package com.haibin.calendarview;

import java.io.Serializable;
import java.util.Locale;

public final class Calendar implements Serializable {
    private int year, month, day;
    private String scheme;

    public int getYear() { return year; }

    public void setYear(int year) { this.year = year; }

    public int getMonth() { return month; }

    public void setMonth(int month) { this.month = month; }

    public int getDay() { return day; }

    public void setDay(int day) { this.day = day; }

    public String getScheme() { return scheme; }

    public void setScheme(String scheme) { this.scheme = scheme; }

    /** This day at the current time of day. */
    public long getTimeInMillis() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.set(year, month - 1, day);
        return c.getTimeInMillis();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Calendar && ((Calendar) o).year == year && ((Calendar) o).month == month && ((Calendar) o).day == day;
    }

    @Override
    public int hashCode() { return (year * 100 + month) * 100 + day; }

    @Override
    public String toString() { return String.format(Locale.US, "%04d%02d%02d", year, month, day); }
}
