// Stands in for Android-PickerView's TimePickerView (com.bigkoo.pickerview.view): one WheelView per chosen field
// (year, month, day, hour, minute, second) laid out in the decor view; the day wheel follows the month, a set range
// is kept, and returnData hands the shown date to the OnTimeSelectListener.
package com.bigkoo.pickerview.view;

import android.content.Context;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.contrarywind.view.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimePickerView {
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
    private final TimePickerBuilder b;
    private final FrameLayout rootView;
    private final LinearLayout contentContainer;
    private final WheelView[] wheels = new WheelView[6];
    private final Calendar base;
    private final int startYear, endYear;
    private boolean keyBackCancelable = true;

    public TimePickerView(TimePickerBuilder builder) {
        b = builder;
        Context ctx = b.context != null ? b.context : b.decorView.getContext();
        base = b.date != null ? (Calendar) b.date.clone() : Calendar.getInstance();
        startYear = b.startDate != null ? b.startDate.get(Calendar.YEAR) : 1900;
        endYear = b.endDate != null ? b.endDate.get(Calendar.YEAR) : 2100;
        rootView = new FrameLayout(ctx);
        rootView.setBackgroundColor(b.outSideColor);
        rootView.setOnClickListener(v -> { if (b.outSideCancelable) dismiss(); });
        rootView.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK || !keyBackCancelable) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) dismiss();
            return true;
        });
        contentContainer = new LinearLayout(ctx);
        rootView.addView(contentContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, b.gravity));
        // Each wheel lists its full range here, such as all 12 months in the start year, and
        // setWheels pulls an out-of-range pick back, while the library narrows the month and day
        // items at the ends of a set range.
        int[][] ranges = {{startYear, endYear}, {1, 12}, {1, 31}, {0, 23}, {0, 59}, {0, 59}};
        for (int i = 0; i < 6; i++) {
            WheelView w = new WheelView(ctx);
            w.setCyclic(false);
            w.setTextSize(b.contentSize);
            w.setTextColorCenter(b.textColorCenter);
            w.setTextColorOut(b.textColorOut);
            w.setDividerColor(b.dividerColor);
            w.setLabel(b.labels[i]);
            w.isCenterLabel(b.centerLabel);
            w.setAdapter(numbers(ranges[i][0], ranges[i][1]));
            w.setOnItemSelectedListener(index -> setWheels(compose()));
            wheels[i] = w;
            if (b.type[i]) contentContainer.addView(w, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        setWheels(base);
        // The custom listener gets the whole root view here, while the library inflates the
        // setLayoutRes layout and hands that view to customLayout.
        if (b.customListener != null) b.customListener.customLayout(rootView);
    }

    private static ArrayWheelAdapter<Integer> numbers(int from, int to) {
        List<Integer> list = new ArrayList<>();
        for (int i = from; i <= to; i++) list.add(i);
        return new ArrayWheelAdapter<>(list);
    }

    /** The shown date: wheel values over the initial date (fields without a wheel keep the initial value). */
    private Calendar compose() {
        Calendar c = (Calendar) base.clone();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.YEAR, startYear + wheels[0].getCurrentItem());
        c.set(Calendar.MONTH, wheels[1].getCurrentItem());
        c.set(Calendar.DAY_OF_MONTH, Math.min(wheels[2].getCurrentItem() + 1, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
        for (int i = 3; i < 6; i++) c.set(FIELDS[i], wheels[i].getCurrentItem());
        return c;
    }

    /** Shows [c], brought into the range first; the day wheel gets the days of the shown month. */
    private void setWheels(Calendar c) {
        if (b.startDate != null && c.before(b.startDate)) c = (Calendar) b.startDate.clone();
        if (b.endDate != null && c.after(b.endDate)) c = (Calendar) b.endDate.clone();
        wheels[2].setAdapter(numbers(1, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
        wheels[0].setCurrentItem(c.get(Calendar.YEAR) - startYear);
        wheels[1].setCurrentItem(c.get(Calendar.MONTH));
        wheels[2].setCurrentItem(c.get(Calendar.DAY_OF_MONTH) - 1);
        for (int i = 3; i < 6; i++) wheels[i].setCurrentItem(c.get(FIELDS[i]));
    }

    public void show(boolean withAnim) {
        // withAnim is ignored here and the picker appears at once, while the library animates the
        // content in when it is true.
        if (b.decorView != null && rootView.getParent() == null) b.decorView.addView(rootView);
        rootView.requestFocus();
    }

    public void dismiss() {
        if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
    }

    public ViewGroup getDialogContainerLayout() {
        return contentContainer;
    }

    public void setKeyBackCancelable(boolean cancelable) {
        keyBackCancelable = cancelable;
        rootView.setFocusable(cancelable);
        rootView.setFocusableInTouchMode(cancelable);
    }

    /** Hands the date the wheels show to the builder's OnTimeSelectListener. */
    public void returnData() {
        if (b.timeSelectListener != null) b.timeSelectListener.onTimeSelect(compose().getTime(), null);
    }
}
