package com.zenvolix.bestlink.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.zenvolix.bestlink.R;

/**
 * A "send code" button that counts down 60 seconds after a code was sent, then shows textBefore
 * (e.g. "Get code again") and is enabled again. Written in Java so callers may use both
 * textBefore and setTextBefore().
 */
public class TimerTextView extends AppCompatTextView {

    private static final int SECONDS = 60;
    private String textBefore;
    private int left;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (left <= 0) {
                reset();
                return;
            }
            setText(getContext().getString(R.string.timer_seconds_left, left--));
            postDelayed(this, 1000);
        }
    };

    public TimerTextView(Context context) {
        super(context);
    }

    public TimerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getTextBefore() {
        return textBefore;
    }

    /** The text shown once the countdown ends or is reset. */
    public void setTextBefore(String textBefore) {
        this.textBefore = textBefore;
    }

    /** Starts the 60 s countdown; the button stays disabled until it ends. */
    public void startTimer() {
        removeCallbacks(tick);
        setEnabled(false);
        left = SECONDS;
        tick.run();
    }

    /** Stops the countdown, shows textBefore (when set) and enables the button. */
    public void reset() {
        removeCallbacks(tick);
        left = 0;
        if (textBefore != null) setText(textBefore);
        setEnabled(true);
    }
}
