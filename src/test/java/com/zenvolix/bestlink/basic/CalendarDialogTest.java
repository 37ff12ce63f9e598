/*
 * Tests the chart screens' date picker under Robolectric. Each test signs in through AppTestKit,
 * opens the temperature summary on the 15th of last month, taps the shown date to open
 * CalendarDialog, and then taps day 10 in its grid with synthetic touch events. It then expects
 * the date text to read that day as yyyy-MM-dd and the dialog to be gone. The tap helper lays the
 * calendar out if needed and turns a day of the month into grid coordinates.
 */
package com.zenvolix.bestlink.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.haibin.calendarview.CalendarView;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.module.data.temperature.TemperatureDataSummaryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** The date picker of the chart screens: it opens on the shown day and a tapped day becomes the shown one. */
@RunWith(RobolectricTestRunner.class)
public class CalendarDialogTest {
    private AppTestKit app;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh kit and signed-in user, and tearDown stops it, so no state
        // carries into the next test.
        app = new AppTestKit();
        app.signIn();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void tappedDayBecomesTheChartDay() throws Exception {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.MONTH, -1);
        // The 15th exists in every month, so this never rolls over. For example, one month back
        // from a 31st lands on a 28th, 29th or 30th, and it then becomes the 15th.
        day.set(Calendar.DAY_OF_MONTH, 15);
        // As the temperature card opens its summary: with history, at the latest day with data.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TemperatureDataSummaryActivity.class)
                .putExtra("arg1", true).putExtra("arg2", day.getTimeInMillis());
        TemperatureDataSummaryActivity activity = Robolectric.buildActivity(TemperatureDataSummaryActivity.class, intent).setup().get();
        TextView selectedDate = activity.findViewById(R.id.selectedDate);
        // The date text fills in after setup, so the click below waits for a loaded screen.
        AppTestKit.await("day shown", () -> selectedDate.getText().length() > 0);

        selectedDate.performClick();
        // Idling runs the fragment transaction, so the dialog is in the fragment manager before
        // the search below.
        shadowOf(Looper.getMainLooper()).idle();
        CalendarDialog dialog = null;
        // If no CalendarDialog is found, dialog stays null and the next line throws, failing the
        // test.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (f instanceof CalendarDialog) dialog = (CalendarDialog) f;
        // Only the year and month of day matter to tap, and it is still the 15th here.
        tap(dialog.requireView().findViewById(R.id.calendarView), day, 10);
        shadowOf(Looper.getMainLooper()).idle();

        // The expected text uses the same month with day 10, the day tapped above.
        day.set(Calendar.DAY_OF_MONTH, 10);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()), selectedDate.getText().toString());
        assertFalse(dialog.isAdded());
    }

    /** Taps a day of the month the calendar shows (a week row per 48 dp under the week-name row, Sunday first). */
    private static void tap(CalendarView calendar, Calendar month, int dayOfMonth) {
        // An unlaid-out calendar has width 0, which would put every tap at x 0. It is measured at
        // exactly 1080 px wide with free height.
        if (calendar.getWidth() == 0) {
            calendar.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            calendar.layout(0, 0, 1080, calendar.getMeasuredHeight());
        }
        Calendar first = (Calendar) month.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // This is the zero-based cell index, where DAY_OF_WEEK is 1 for Sunday. For a month
        // starting on Wednesday (4), day 10 gives 3 + 9 = 12, which is row 1, column 5.
        int pos = first.get(Calendar.DAY_OF_WEEK) - 1 + dayOfMonth - 1;
        float cell = 48 * calendar.getResources().getDisplayMetrics().density;
        // The x is the column centre. The y is the row centre plus one cell for the week-name row.
        // For pos 12, 1080 px and density 1: x = 1080/7 × 5.5 ≈ 848.6, y = 48 × 2.5 = 120.
        float x = calendar.getWidth() / 7f * (pos % 7 + 0.5f), y = cell * (pos / 7 + 1.5f);
        // A down and an up at the same point 10 ms apart make a tap.
        calendar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        calendar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }
}
