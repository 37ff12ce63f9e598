// Stands in for Android-PickerView's TimePickerBuilder (com.bigkoo.pickerview.builder): collects the options of a
// TimePickerView. The title bar of the library's own layout does not exist here, so its sizes are not used.
package com.bigkoo.pickerview.builder;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;

import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;

import java.util.Calendar;

public class TimePickerBuilder {
    public final Context context;
    public final OnTimeSelectListener timeSelectListener;
    public CustomListener customListener;
    public boolean[] type = {true, true, true, false, false, false};
    public String[] labels = {"", "", "", "", "", ""};
    public int contentSize = 18, gravity = Gravity.CENTER;
    public int dividerColor = 0xFFD5D5D5, outSideColor = 0, textColorOut = 0xFFA8A8A8, textColorCenter = 0xFF2A2A2A;
    public boolean centerLabel = true, outSideCancelable = true;
    public ViewGroup decorView;
    public Calendar date, startDate, endDate;

    public TimePickerBuilder(Context context, OnTimeSelectListener listener) {
        this.context = context;
        this.timeSelectListener = listener;
    }

    /** The stand-in builds its wheels itself; the layout is not inflated, the listener gets the picker's view. */
    public TimePickerBuilder setLayoutRes(int res, CustomListener listener) { customListener = listener; return this; }

    /** year, month, day, hour, minute, second: which wheels are shown. */
    public TimePickerBuilder setType(boolean[] type) { this.type = type; return this; }

    public TimePickerBuilder setLabel(String year, String month, String day, String hours, String mins, String seconds) {
        labels = new String[]{year, month, day, hours, mins, seconds};
        return this;
    }

    public TimePickerBuilder setContentTextSize(int size) { contentSize = size; return this; }

    public TimePickerBuilder setTitleSize(int size) { return this; }

    public TimePickerBuilder setSubCalSize(int size) { return this; }

    public TimePickerBuilder isCenterLabel(boolean centerLabel) { this.centerLabel = centerLabel; return this; }

    public TimePickerBuilder setDecorView(ViewGroup decorView) { this.decorView = decorView; return this; }

    /** Only the embedded form (in the decor view) exists in the stand-in. */
    public TimePickerBuilder isDialog(boolean isDialog) { return this; }

    public TimePickerBuilder setDividerColor(int color) { dividerColor = color; return this; }

    public TimePickerBuilder setOutSideColor(int color) { outSideColor = color; return this; }

    public TimePickerBuilder setTextColorOut(int color) { textColorOut = color; return this; }

    public TimePickerBuilder setTextColorCenter(int color) { textColorCenter = color; return this; }

    public TimePickerBuilder setOutSideCancelable(boolean cancelable) { outSideCancelable = cancelable; return this; }

    public TimePickerBuilder setGravity(int gravity) { this.gravity = gravity; return this; }

    public TimePickerBuilder setDate(Calendar date) { this.date = date; return this; }

    public TimePickerBuilder setRangDate(Calendar startDate, Calendar endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        return this;
    }

    public TimePickerView build() { return new TimePickerView(this); }
}
