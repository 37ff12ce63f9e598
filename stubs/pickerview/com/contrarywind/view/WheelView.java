// Stands in for Android-PickerView's WheelView (com.contrarywind.view.WheelView): a vertical wheel of the adapter's
// items; dragging scrolls it, it settles on the nearest item and reports that index to the OnItemSelectedListener.
package com.contrarywind.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.contrarywind.adapter.WheelAdapter;
import com.contrarywind.listener.OnItemSelectedListener;

import java.util.Locale;

public class WheelView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private WheelAdapter adapter;
    private OnItemSelectedListener listener;
    private int colorCenter = 0xFF2A2A2A, colorOut = 0xFFA8A8A8, dividerColor = 0xFFD5D5D5, visibleCount = 7;
    private boolean cyclic = true, alphaGradient, centerLabel = true;
    private String label;
    private int selected;
    private float offset, lastY, downY; // offset: drag distance in px, positive = scrolled to later items

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextSize(18f);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTextSize(float sp) {
        if (sp > 0) paint.setTextSize(getResources().getDisplayMetrics().density * sp);
        requestLayout();
    }

    public void setTextColorCenter(int color) { colorCenter = color; invalidate(); }

    public void setTextColorOut(int color) { colorOut = color; invalidate(); }

    public void setDividerColor(int color) { dividerColor = color; invalidate(); }

    /** An even count is raised to the next odd one, so one item sits in the middle. */
    public void setItemsVisibleCount(int count) { visibleCount = count % 2 == 0 ? count + 1 : count; requestLayout(); }

    public void setAlphaGradient(boolean alphaGradient) { this.alphaGradient = alphaGradient; invalidate(); }

    public void setCyclic(boolean cyclic) { this.cyclic = cyclic; invalidate(); }

    public void setLabel(String label) { this.label = label; invalidate(); }

    public void isCenterLabel(boolean centerLabel) { this.centerLabel = centerLabel; invalidate(); }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) { this.listener = listener; }

    public WheelAdapter getAdapter() { return adapter; }

    public void setAdapter(WheelAdapter adapter) { this.adapter = adapter; invalidate(); }

    private int count() { return adapter == null ? 0 : adapter.getItemsCount(); }

    public int getCurrentItem() {
        int n = count();
        if (n == 0) return 0;
        return cyclic ? Math.floorMod(selected, n) : Math.max(0, Math.min(selected, n - 1));
    }

    /** Moves the wheel without telling the listener. */
    public void setCurrentItem(int index) { selected = index; offset = 0; invalidate(); }

    private float itemHeight() { return paint.getTextSize() * 2f; }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int h = (int) (itemHeight() * visibleCount) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize((int) (paint.getTextSize() * 4), widthSpec), resolveSize(h, heightSpec));
    }

    private String text(Object item) {
        if (item == null) return "";
        String s = item instanceof Integer ? String.format(Locale.getDefault(), "%02d", (Integer) item) : item.toString();
        return label == null || label.isEmpty() ? s : s + label;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = count();
        float ih = itemHeight(), cy = getHeight() / 2f, cx = getWidth() / 2f;
        paint.setColor(dividerColor);
        canvas.drawLine(0, cy - ih / 2, getWidth(), cy - ih / 2, paint);
        canvas.drawLine(0, cy + ih / 2, getWidth(), cy + ih / 2, paint);
        if (n == 0) return;
        int shift = Math.round(offset / ih);
        int centre = selected + shift;
        for (int i = -visibleCount / 2 - 1; i <= visibleCount / 2 + 1; i++) {
            int index = centre + i;
            if (cyclic) index = Math.floorMod(index, n);
            else if (index < 0 || index >= n) continue;
            float y = cy + (i + shift) * ih - offset;
            float distance = Math.abs(y - cy);
            boolean middle = distance < ih / 2;
            paint.setColor(middle ? colorCenter : colorOut);
            if (alphaGradient) paint.setAlpha((int) (255 * Math.max(0f, 1f - distance / (cy + ih / 2))));
            String s = text(adapter.getItem(index));
            if (!middle && centerLabel && label != null && s.endsWith(label)) s = s.substring(0, s.length() - label.length());
            canvas.drawText(s, cx, y - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (count() == 0) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = downY = e.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                offset += lastY - e.getY();
                lastY = e.getY();
                if (!cyclic) {
                    float ih = itemHeight();
                    offset = Math.max(-selected * ih, Math.min((count() - 1 - selected) * ih, offset));
                }
                invalidate();
                return true;
            // Lifting the finger settles at once on the nearest item in this stub, while the
            // library's wheel keeps scrolling after a fling and animates the settle before it
            // reports the item.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float ih = itemHeight();
                // A tap (no drag) on an item above or below the middle moves to that item.
                if (Math.abs(e.getY() - downY) < ih / 4) offset = e.getY() - getHeight() / 2f;
                int target = selected + Math.round(offset / ih);
                selected = cyclic ? Math.floorMod(target, count()) : Math.max(0, Math.min(count() - 1, target));
                offset = 0;
                invalidate();
                if (listener != null) listener.onItemSelected(getCurrentItem());
                return true;
        }
        return super.onTouchEvent(e);
    }
}
