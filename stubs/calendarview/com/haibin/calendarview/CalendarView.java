// Stands in for CalendarView (com.haibin.calendarview.CalendarView): one month as a grid under a week bar (Sunday
// first). A tap selects a day unless the intercept listener refuses it; scheme dates (keyed yyyyMMdd) get a dot;
// scrollToCalendar changes the shown month and selection and reports both.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.DateFormatSymbols;
import java.util.HashMap;
import java.util.Map;

public class CalendarView extends View {
    public interface OnCalendarInterceptListener {
        boolean onCalendarIntercept(Calendar calendar);

        void onCalendarInterceptClick(Calendar calendar, boolean isClick);
    }

    public interface OnMonthChangeListener {
        void onMonthChange(int year, int month);
    }

    public interface OnCalendarSelectListener {
        void onCalendarOutOfRange(Calendar calendar);

        void onCalendarSelect(Calendar calendar, boolean isClick);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Map<String, Calendar> schemes = new HashMap<>();
    private final String[] weekNames = DateFormatSymbols.getInstance().getShortWeekdays();
    private final float cell = 48 * getResources().getDisplayMetrics().density;
    private OnCalendarInterceptListener interceptListener;
    private OnMonthChangeListener monthChangeListener;
    private OnCalendarSelectListener selectListener;
    private Calendar selected = today();
    private int year = selected.getYear(), month = selected.getMonth();

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    private static Calendar day(int year, int month, int day) {
        Calendar c = new Calendar();
        c.setYear(year);
        c.setMonth(month);
        c.setDay(day);
        return c;
    }

    private static Calendar today() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        return day(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH) + 1, c.get(java.util.Calendar.DAY_OF_MONTH));
    }

    public void setOnCalendarInterceptListener(OnCalendarInterceptListener l) { interceptListener = l; invalidate(); }

    public void setOnMonthChangeListener(OnMonthChangeListener l) { monthChangeListener = l; }

    public void setOnCalendarSelectListener(OnCalendarSelectListener l) { selectListener = l; }

    public Calendar getSelectedCalendar() { return selected; }

    /** Adds scheme marks; keys are the days' yyyyMMdd strings. */
    public void addSchemeDate(Map<String, Calendar> schemeDates) {
        schemes.putAll(schemeDates);
        invalidate();
    }

    public void scrollToCalendar(int year, int month, int day, boolean smoothScroll) {
        scrollToCalendar(year, month, day, smoothScroll, true);
    }

    /** An intercepted day is only reported (not a click); otherwise it becomes the shown and selected day. */
    public void scrollToCalendar(int year, int month, int day, boolean smoothScroll, boolean invokeListener) {
        // The smoothScroll flag is ignored: the new month is drawn at once, whereas the library
        // scrolls its month pager to it.
        Calendar c = day(year, month, day);
        if (month < 1 || month > 12 || day < 1 || day > daysIn(year, month)) {
            if (selectListener != null) selectListener.onCalendarOutOfRange(c);
            return;
        }
        if (intercepted(c)) {
            interceptListener.onCalendarInterceptClick(c, false);
            return;
        }
        selected = c;
        boolean monthChanged = year != this.year || month != this.month;
        this.year = year;
        this.month = month;
        invalidate();
        if (monthChanged && monthChangeListener != null) monthChangeListener.onMonthChange(year, month);
        if (invokeListener && selectListener != null) selectListener.onCalendarSelect(c, false);
    }

    private boolean intercepted(Calendar c) {
        return interceptListener != null && interceptListener.onCalendarIntercept(c);
    }

    private static int daysIn(int year, int month) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        return c.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
    }

    /** Grid column of the 1st: 0 = Sunday. */
    private int firstColumn() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        return c.get(java.util.Calendar.DAY_OF_WEEK) - 1;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(resolveSize((int) (cell * 7), widthSpec), resolveSize((int) (cell * 7), heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() / 7f, textOffset = -(paint.descent() + paint.ascent()) / 2;
        paint.setColor(0xFF777777);
        for (int i = 0; i < 7; i++) canvas.drawText(weekNames[i + 1], w * (i + 0.5f), cell / 2 + textOffset, paint);
        Calendar today = today();
        int first = firstColumn(), days = daysIn(year, month);
        for (int d = 1; d <= days; d++) {
            Calendar c = day(year, month, d);
            int pos = first + d - 1;
            float cx = w * (pos % 7 + 0.5f), cy = cell * (pos / 7 + 1.5f);
            if (c.equals(selected)) {
                paint.setColor(0xFF046CEA);
                canvas.drawCircle(cx, cy, Math.min(w, cell) * 0.4f, paint);
            }
            paint.setColor(c.equals(selected) ? 0xFFFFFFFF : intercepted(c) ? 0xFFCCCCCC : c.equals(today) ? 0xFF046CEA : 0xFF333333);
            canvas.drawText(String.valueOf(d), cx, cy + textOffset, paint);
            if (schemes.containsKey(c.toString())) canvas.drawCircle(cx, cy + cell * 0.3f, cell * 0.05f, paint);
        }
    }

    /**
     * Only a tap on a day of the shown month is handled. Unlike the library's month pager, there
     * is no swiping to another month, so the month changes only through scrollToCalendar.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) return true;
        if (e.getAction() != MotionEvent.ACTION_UP) return super.onTouchEvent(e);
        int row = (int) (e.getY() / cell) - 1, col = (int) (e.getX() / (getWidth() / 7f));
        int d = row * 7 + col - firstColumn() + 1;
        if (row < 0 || col > 6 || d < 1 || d > daysIn(year, month)) return true;
        Calendar c = day(year, month, d);
        c.setScheme(schemes.containsKey(c.toString()) ? schemes.get(c.toString()).getScheme() : null);
        if (intercepted(c)) {
            interceptListener.onCalendarInterceptClick(c, true);
            return true;
        }
        selected = c;
        invalidate();
        if (selectListener != null) selectListener.onCalendarSelect(c, true);
        return true;
    }
}
