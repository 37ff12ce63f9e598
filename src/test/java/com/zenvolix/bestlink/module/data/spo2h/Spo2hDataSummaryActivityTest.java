/*
 * Checks the SpO2 summary screen from end to end. Two readings are uploaded for yesterday, and the
 * activity is opened with the extras the home card uses. The test then waits until the daily line
 * chart and the two-row statistics list are both filled before asserting the highlighted point,
 * the average and the lowest value. The risk card fills in on its own schedule, so it gets a
 * separate wait before its title and description are checked.
 */
package com.zenvolix.bestlink.module.data.spo2h;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** The SpO2 summary charts the day's readings, sums them up and flags the low one on its risk card. */
@RunWith(RobolectricTestRunner.class)
public class Spo2hDataSummaryActivityTest {
    /**
     * A new kit for each test: setUp signs in before every test and tearDown stops the kit, so
     * uploads never leak between tests.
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
    public void dayOfReadingsIsChartedAndSummedUp() throws Exception {
        // Readings are placed at exactly 08:00 yesterday, with seconds and milliseconds cleared,
        // so the second reading's displayed time is exactly 08:30.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DATE, -1);
        at.set(Calendar.HOUR_OF_DAY, 8);
        at.set(Calendar.MINUTE, 0);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // The second reading is 30 × 60 000 = 1 800 000 ms after the first, which is 08:30.
        long first = at.getTimeInMillis(), second = first + 30 * 60_000;
        // The values 97 and 88 give an average of (97 + 88) / 2 = 92.5 and a lowest of 88, the
        // numbers asserted below.
        for (long[] r : new long[][]{{first, 97}, {second, 88}})
            app.call("POST", "/measure/upload", "{\"measureItemType\":\"spo2\",\"value1\":" + r[1] + ",\"recordTime\":" + r[0]
                    + ",\"uid\":\"" + app.user.getUid() + "\"}");

        // As the home SpO2 card opens it (Spo2hDataSummaryActivity.showContent).
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Spo2hDataSummaryActivity.class)
                .putExtra("arg1", true).putExtra("arg2", second);
        // arg2 is the second reading's timestamp, and the assertions expect the chart to highlight
        // that point, showing 08:30 and 88.0.
        Spo2hDataSummaryActivity activity = Robolectric.buildActivity(Spo2hDataSummaryActivity.class, intent).setup().get();
        RecyclerView stats = activity.findViewById(R.id.spo2hDataList);
        LineChart day = activity.findViewById(R.id.chartDaily);
        // The chart and the list fill asynchronously and independently, so the test waits for
        // both; asserting earlier would see empty views.
        AppTestKit.await("chart and statistics", () -> stats.getChildCount() == 2 && day.getData() != null);
        assertEquals(2, day.getData().getDataSetByIndex(0).getEntries().size());
        assertEquals("08:30", ((TextView) activity.findViewById(R.id.dataPointTime)).getText().toString());
        assertEquals("88.0", ((TextView) activity.findViewById(R.id.subModuleData1)).getText().toString());
        assertEquals(activity.getString(R.string.average), text(stats.getChildAt(0), R.id.itemTitle));
        assertEquals("92.5", text(stats.getChildAt(0), R.id.itemData));
        assertEquals(activity.getString(R.string.lowest), text(stats.getChildAt(1), R.id.itemTitle));
        assertEquals("88.0", text(stats.getChildAt(1), R.id.itemData));

        TextView risk = activity.findViewById(R.id.healthRiskCardLevTitle);
        // The risk card's text arrives after the chart data, so it needs its own wait.
        AppTestKit.await("risk card", () -> risk.getText().length() > 0);
        assertEquals("Blood oxygen", risk.getText().toString());
        // The test expects only the 88 reading, not the 97, to count as out of range within the
        // 30-day window.
        assertEquals("Blood oxygen: 1 of 2 readings out of range in 30 days.",
                ((TextView) activity.findViewById(R.id.healthCardLevDesc)).getText().toString());
    }

    /**
     * Reads the text of the TextView with the given id inside one list row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
