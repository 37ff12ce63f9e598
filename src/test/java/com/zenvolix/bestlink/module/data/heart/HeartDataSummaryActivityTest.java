/*
 * Uploads two heart-rate readings for yesterday, opens the heart summary and checks that its
 * heart-rate row shows the later value. It then follows the row's click into the day chart. The
 * intent the summary started is fed to the chart activity unchanged, so whatever it carries
 * decides which readings the chart loads.
 */
package com.zenvolix.bestlink.module.data.heart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

/** The heart summary shows the latest uploaded heart rate; its item opens the day chart of those readings. */
@RunWith(RobolectricTestRunner.class)
public class HeartDataSummaryActivityTest {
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
    public void heartRateItemOpensTheDayChartOfTheReadings() throws Exception {
        // Using yesterday at 10:00 keeps both readings, 10:00 and 10:10, in the past whatever hour
        // the test runs.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DATE, -1);
        at.set(Calendar.HOUR_OF_DAY, 10);
        at.set(Calendar.MINUTE, 0);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        long first = at.getTimeInMillis(), second = first + 10 * 60_000;
        // Each pair is {recordTime, value}: 70 at 10:00 and 92 at 10:10.
        for (long[] r : new long[][]{{first, 70}, {second, 92}})
            app.call("POST", "/measure/upload", "{\"measureItemType\":\"heart_rate\",\"value1\":" + r[1] + ",\"recordTime\":" + r[0]
                    + ",\"uid\":\"" + app.user.getUid() + "\"}");

        HeartDataSummaryActivity summary = Robolectric.buildActivity(HeartDataSummaryActivity.class).setup().get();
        RecyclerView items = summary.findViewById(R.id.heartModuleList);
        // The summary is expected to list four measure items, with heart rate first.
        AppTestKit.await("measure items", () -> items.getChildCount() == 4);
        View heartRate = items.getChildAt(0);
        // 92 is the value of the later reading, so the row shows the latest one.
        assertEquals("92", ((TextView) heartRate.findViewById(R.id.subModuleData1)).getText().toString());
        heartRate.performClick();

        Intent opened = shadowOf(summary).getNextStartedActivity();
        assertEquals(HeartRateDataActivity.class.getName(), opened.getComponent().getClassName());
        HeartRateDataActivity chart = Robolectric.buildActivity(HeartRateDataActivity.class, opened).setup().get();
        LineChart daily = chart.findViewById(R.id.chartDaily);
        AppTestKit.await("day chart", () -> daily.getData() != null);
        List<Entry> points = daily.getData().getDataSetByIndex(0).getEntries();
        // Entries are in time order: index 0 is the 10:00 reading and index 1 is the 10:10 one.
        assertEquals(2, points.size());
        assertEquals(70f, points.get(0).getY(), 0f);
        assertEquals(92f, points.get(1).getY(), 0f);
        TextView time = chart.findViewById(R.id.dataPointTime), value = chart.findViewById(R.id.subModuleData1);
        // Before any selection, the time label shows the last point, 10:10.
        assertEquals("10:10", time.getText().toString());
        // Highlighting the first entry's x on data set 0 moves the time and value labels to that
        // point, 10:00 and 70.
        daily.highlightValue(points.get(0).getX(), 0);
        assertEquals("10:00", time.getText().toString());
        assertEquals("70", value.getText().toString());
    }
}
