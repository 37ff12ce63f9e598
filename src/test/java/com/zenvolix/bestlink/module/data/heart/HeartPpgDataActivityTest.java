/*
 * Uploads two PPG results for the user and opens the PPG statistics screen. It checks that the day
 * list holds both results with their grade and rate, and that the pie counts one in each matching
 * grade.
 */
package com.zenvolix.bestlink.module.data.heart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieEntry;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** PPG statistics: the day's results are listed and counted by grade in the pie. */
@RunWith(RobolectricTestRunner.class)
public class HeartPpgDataActivityTest {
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
    public void listsTodaysResultsAndCountsThemByGrade() throws Exception {
        // A heart rate of 72 is expected to grade normal, and 112 to grade high.
        for (int hr : new int[]{72, 112}) // recorded now by the server
            app.call("POST", "/measure/upload", "{\"measureItemType\":\"heart_ppg\",\"avgHeart\":" + hr + ",\"uid\":\"" + app.user.getUid() + "\"}");

        HeartPpgDataActivity activity = Robolectric.buildActivity(HeartPpgDataActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.ppgDataList);
        PieChart pie = activity.findViewById(R.id.chartDaily);
        AppTestKit.await("results and pie", () -> list.getChildCount() == 2 && pie.getData() != null);
        // Rows are collected as "grade value" strings and matched with contains, so either list
        // order passes.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 2; i++)
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.resultText)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.data)).getText());
        String bpm = activity.getString(R.string.beats_per_min);
        assertTrue(rows.toString(), rows.contains(activity.getString(R.string.normal) + " 72 " + bpm));
        assertTrue(rows.toString(), rows.contains(activity.getString(R.string.high_rate_hb) + " 112 " + bpm));

        // Each slice counts results in one grade: 72 adds 1 to normal, 112 adds 1 to high, and the
        // other two stay at 0.
        List<PieEntry> slices = pie.getData().getDataSetByIndex(0).getEntries(); // normal, irregular, high, low
        assertEquals(1f, slices.get(0).getValue(), 0f);
        assertEquals(0f, slices.get(1).getValue(), 0f);
        assertEquals(1f, slices.get(2).getValue(), 0f);
        assertEquals(0f, slices.get(3).getValue(), 0f);
        // The pie's center carries the measured-data ratio label.
        assertEquals(activity.getString(R.string.measured_data_ratio), pie.getCenterText().toString());
    }
}
