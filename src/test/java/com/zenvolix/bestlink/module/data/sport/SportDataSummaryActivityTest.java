/*
 * Checks the sport summary and the detail screen it opens. Two sport records are uploaded without
 * a recordTime, so the server stamps them now. The summary's steps and distance items must show
 * the summed totals. Clicking the steps item only records the intent it starts, and the test
 * builds the detail activity from that captured intent. The detail's weekly bar chart must then
 * hold a single bar for today with the same total.
 */
package com.zenvolix.bestlink.module.data.sport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.Entry;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/** The sport summary adds up today's steps and distance; the steps item opens the week's bar chart. */
@RunWith(RobolectricTestRunner.class)
public class SportDataSummaryActivityTest {
    /**
     * A new kit for each test, signed in by setUp and stopped by tearDown.
     */
    private AppTestKit app;

    @Before
    public void setUp() throws Exception {
        app = new AppTestKit();
        app.signIn();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void todaysStepsAreSummedAndCharted() throws Exception {
        // The totals asserted below come from these rows: 3000 + 2500 = 5500 steps, and 2300 +
        // 1900 = 4200 m, which is shown as 4.20 km.
        for (int[] r : new int[][]{{3000, 120, 2300}, {2500, 100, 1900}}) // steps, kcal, metres; recorded now by the server
            app.call("POST", "/measure/upload", "{\"measureItemType\":\"sport\",\"value1\":" + r[0] + ",\"value2\":" + r[1] + ",\"value3\":" + r[2]
                    + ",\"uid\":\"" + app.user.getUid() + "\"}");

        SportDataSummaryActivity summary = Robolectric.buildActivity(SportDataSummaryActivity.class).setup().get();
        RecyclerView items = summary.findViewById(R.id.sportModuleList);
        // The list is expected to hold three items, but only the first two (steps and distance)
        // are inspected.
        AppTestKit.await("sport items", () -> items.getChildCount() == 3);
        View steps = items.getChildAt(0), distance = items.getChildAt(1);
        assertEquals("5500", ((TextView) steps.findViewById(R.id.subModuleData1)).getText().toString());
        assertEquals("4.20", ((TextView) distance.findViewById(R.id.subModuleData1)).getText().toString());
        assertEquals(summary.getString(R.string.kilometer), ((TextView) distance.findViewById(R.id.subModuleData2)).getText().toString());
        // Under Robolectric the click does not launch anything; it queues the intent, which the
        // shadow hands back next.
        steps.performClick();

        Intent opened = shadowOf(summary).getNextStartedActivity();
        assertEquals(SportDataDetailActivity.class.getName(), opened.getComponent().getClassName());
        // Building the detail activity from the captured intent keeps whatever extras the summary
        // put on it.
        SportDataDetailActivity detail = Robolectric.buildActivity(SportDataDetailActivity.class, opened).setup().get();
        BarChart week = detail.findViewById(R.id.chartWeekly);
        RecyclerView stats = detail.findViewById(R.id.sportDataList);
        // The chart data and both statistics rows load asynchronously, so the test waits for them
        // together.
        AppTestKit.await("week chart", () -> week.getData() != null && stats.getChildCount() == 2);
        List<? extends Entry> bars = week.getData().getDataSetByIndex(0).getEntries();
        // Both records fall on today, so the week chart has exactly one bar, holding 5500 steps.
        assertEquals(1, bars.size());
        assertEquals(5500f, bars.get(0).getY(), 0f);
        // The point label is today's date formatted as MM/dd.
        assertEquals(new SimpleDateFormat("MM/dd", Locale.US).format(System.currentTimeMillis()),
                ((TextView) detail.findViewById(R.id.dataPointTime)).getText().toString());
        assertEquals("5500", ((TextView) detail.findViewById(R.id.subModuleData1)).getText().toString());
        // The first statistics row is the week's total steps, again 5500.
        assertEquals(detail.getString(R.string.total_steps), ((TextView) stats.getChildAt(0).findViewById(R.id.itemTitle)).getText().toString());
        assertEquals("5500", ((TextView) stats.getChildAt(0).findViewById(R.id.itemData)).getText().toString());
    }
}
