/*
 * A horizontal picker that maps a value to a pixel offset along its scale, with offset = (value -
 * minValue) / unit * gap and gap being 8 dp for each unit. setValue and setCurrentValue place the
 * offset directly. A drag in onTouchEvent shifts it by the finger's movement, and a fling hands it
 * to the Scroller, which computeScroll reads back on each frame. Whenever a gesture or fling ends,
 * settle rounds the offset to a whole gap and report tells the listener, but only when the rounded
 * value has changed. onDraw works out which ticks are visible from the same offset, so drawing and
 * value always agree.
 */
package com.zenvolix.bestlink.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import androidx.core.content.ContextCompat;

import com.zenvolix.bestlink.R;

/**
 * A horizontal ruler picker: ticks every unit, a long labelled tick every preCount units, and a
 * fixed indicator in the middle. Dragging or flinging moves the scale; it settles on a whole unit.
 * Written in Java so callers may use both currentValue and getCurrentValue().
 */
public class RulerView extends View {

    public interface OnValueChangedListener {
        void onValueChanged(float value);
    }

    /** true when a drag starts, false when the finger lifts. */
    public interface OnViewDragListener {
        void onDrag(boolean dragging);
    }

    /**
     * Defaults for a view used before setValue: 0 to 100 in steps of 1, with a long tick every 10
     * steps.
     */
    private float minValue = 0f, maxValue = 100f, unit = 1f;
    private int preCount = 10;
    /** Distance from the minimum in pixels; the indicator points at this spot of the scale. */
    private float offset = 0f;
    /**
     * Pixel sizes derived from density in the constructor: gap is the distance between
     * neighbouring ticks, and the other two are the tick heights.
     */
    private final float gap, shortTick, longTick;
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Scroller scroller;
    private VelocityTracker velocityTracker;
    private float lastX;
    /**
     * NaN compares unequal to every float, so the first report always reaches the listener, even
     * when the value is 0.
     */
    private float reported = Float.NaN;
    private OnValueChangedListener onValueChangedListener;
    private OnViewDragListener onViewDragListener;

    public RulerView(Context context) {
        this(context, null);
    }

    public RulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float dp = getResources().getDisplayMetrics().density;
        gap = 8 * dp;
        shortTick = 12 * dp;
        longTick = 24 * dp;
        scroller = new Scroller(context);
        tickPaint.setStrokeWidth(dp);
        tickPaint.setColor(ContextCompat.getColor(context, R.color.gray));
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(ContextCompat.getColor(context, R.color.text_1));
        indicatorPaint.setStrokeWidth(3 * dp);
        indicatorPaint.setColor(ContextCompat.getColor(context, R.color.theme));
    }

    /** Sets the scale from minValue to maxValue in steps of unit, a long tick every preCount steps, and moves to defValue. */
    public void setValue(float minValue, float maxValue, Number defValue, float unit, int preCount) {
        this.minValue = minValue;
        // A maxValue below minValue collapses the scale to a single point, so maxOffset never goes
        // negative.
        this.maxValue = Math.max(minValue, maxValue);
        // A unit of zero or less would divide by zero in maxOffset and toOffset, so it falls back
        // to 1.
        this.unit = unit > 0 ? unit : 1f;
        // onDraw takes i % preCount, so preCount must be at least 1.
        this.preCount = Math.max(1, preCount);
        // defValue is unboxed in setCurrentValue, so a null Number throws NullPointerException.
        setCurrentValue(defValue);
    }

    /** Moves to value (kept within the scale, settled on a whole unit). */
    public void setValue(float value) {
        setCurrentValue(value);
    }

    public void setCurrentValue(Number value) {
        // Stops any running fling; otherwise computeScroll would overwrite the new offset with the
        // fling's position on the next frame.
        scroller.forceFinished(true);
        // Example at density 2 (gap 16 px) with min 30 and unit 0.5: the value 70.3 gives 40.3 /
        // 0.5 * 16 = 1289.6 px. settle then moves this to 1296, which reads back as 70.5.
        offset = toOffset(value.floatValue());
        settle();
    }

    /** The value under the indicator, on a whole unit. */
    public float getCurrentValue() {
        // Rounds to the nearest tick even mid-drag, so listeners only ever see values that sit on
        // a tick.
        float steps = Math.round(offset / gap);
        // Rounding to three decimals removes float error. With unit 0.1, 30 + 3 * 0.1 comes out as
        // about 30.300001, which this turns back into 30.3.
        return Math.round((minValue + steps * unit) * 1000f) / 1000f;
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        onValueChangedListener = listener;
    }

    public void setOnViewDragListener(OnViewDragListener listener) {
        onViewDragListener = listener;
    }

    private float maxOffset() {
        // Pixel length of the whole scale. With 0 to 100, unit 1 and gap 16 px, it is 1600.
        return (maxValue - minValue) / unit * gap;
    }

    private float toOffset(float value) {
        return Math.max(0f, Math.min(maxOffset(), (value - minValue) / unit * gap));
    }

    /** Puts the indicator on the nearest whole unit and reports the value. */
    private void settle() {
        // Example with gap 16: an offset of 1289.6 gives 80.6 steps, which rounds to 81, so the
        // offset becomes 1296.
        offset = Math.round(offset / gap) * gap;
        report();
        invalidate();
    }

    private void report() {
        float value = getCurrentValue();
        // Fires the listener only on a change, so the many report calls during a drag or fling do
        // not repeat the same value.
        if (value != reported) {
            reported = value;
            if (onValueChangedListener != null) onValueChangedListener.onValueChanged(value);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height fits a long tick plus a label whose baseline sits 1.5 text sizes below it;
        // the extra 1 text size leaves room for descenders. resolveSize lets a fixed or smaller
        // parent size win.
        int height = (int) (longTick + textPaint.getTextSize() * 2.5f) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float center = getWidth() / 2f;
        float top = getPaddingTop();
        // Number of units on the scale, and so the index of the last tick.
        int steps = Math.round((maxValue - minValue) / unit);
        // A tick i sits at x = center + i * gap - offset, so only indices whose x falls inside
        // 0..width are drawn. Example: with width 1080 (center 540), offset 1296 and gap 16, first
        // = floor(756 / 16) = 47 and last = min(steps, ceil(1836 / 16) = 115).
        int first = (int) Math.max(0, Math.floor((offset - center) / gap));
        int last = (int) Math.min(steps, Math.ceil((offset + center) / gap));
        for (int i = first; i <= last; i++) {
            float x = center + i * gap - offset;
            // Indices count from minValue, so long ticks fall on minValue and every preCount units
            // after it, not on multiples of the value itself.
            boolean isLong = i % preCount == 0;
            canvas.drawLine(x, top, x, top + (isLong ? longTick : shortTick), tickPaint);
            if (isLong) canvas.drawText(label(minValue + i * unit), x, top + longTick + textPaint.getTextSize() * 1.5f, textPaint);
        }
        // The indicator stays at the horizontal center, and the scale moves beneath it.
        canvas.drawLine(center, top, center, top + longTick + textPaint.getTextSize() * 0.3f, indicatorPaint);
    }

    private String label(float value) {
        // Labels are rounded to one decimal, and whole numbers drop the ".0": 70.0 is shown as
        // "70" and 70.25 as "70.3".
        float rounded = Math.round(value * 10f) / 10f;
        return rounded == (int) rounded ? String.valueOf((int) rounded) : String.valueOf(rounded);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        // The tracker is obtained lazily here and recycled on UP or CANCEL, so each gesture starts
        // with fresh velocity data.
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                lastX = event.getX();
                // Keeps a scrolling parent from taking over the horizontal drag until the finger
                // lifts.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (onViewDragListener != null) onViewDragListener.onDrag(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger left (x falls) raises the offset and so the value. The result
                // is clamped to 0..maxOffset.
                offset = Math.max(0f, Math.min(maxOffset(), offset + lastX - event.getX()));
                lastX = event.getX();
                report();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Velocity is measured in pixels per second. A fast release above 300 flings; a
                // slower one snaps straight to the nearest tick.
                velocityTracker.computeCurrentVelocity(1000);
                int velocity = (int) velocityTracker.getXVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                if (Math.abs(velocity) > 300) {
                    // The velocity is negated because a leftward swipe must increase the offset.
                    // The fling is bounded to the scale's ends, and computeScroll takes it from
                    // there.
                    scroller.fling((int) offset, 0, -velocity, 0, 0, (int) maxOffset(), 0, 0);
                    invalidate();
                } else {
                    settle();
                }
                getParent().requestDisallowInterceptTouchEvent(false);
                if (onViewDragListener != null) onViewDragListener.onDrag(false);
                return true;
        }
        // Any other action, such as a second pointer, is left to View's default handling.
        return super.onTouchEvent(event);
    }

    @Override
    public void computeScroll() {
        // While the fling runs, each frame copies its position and reports the value. On the frame
        // where it ends, settle snaps the offset to a tick.
        if (scroller.computeScrollOffset()) {
            offset = scroller.getCurrX();
            if (scroller.isFinished()) settle();
            else {
                report();
                invalidate();
            }
        }
    }
}
