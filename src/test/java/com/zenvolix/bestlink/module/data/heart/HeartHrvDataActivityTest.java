/*
 * Uploads two HRV values, 40 and 60, half an hour apart on one past day. It opens the HRV screen
 * with the later time as its extra and checks the day list rows and header. It then switches to
 * the week tab and checks that its chart holds one point at their average.
 */
package com.zenvolix.bestlink.module.data.heart;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.google.android.material.tabs.TabLayout;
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
import java.util.List;

/** HRV: the day lists each assessment the server holds; the week chart shows that day's average. */
@RunWith(RobolectricTestRunner.class)
public class HeartHrvDataActivityTest {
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
    public void dayListsAssessmentsAndWeekShowsTheirAverage() throws Exception {
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 0);
        at.set(Calendar.MINUTE, 20);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // With first at 00:20, second is 00:50 of the same day. The shift below moves both a whole
        // day back together, so they stay 30 minutes apart.
        long first = at.getTimeInMillis(), second = first + 30 * 60_000;
        if (second > System.currentTimeMillis()) { // keep both in the past, on one day of this week or the last
            first -= 86_400_000L;
            second -= 86_400_000L;
        }
        for (long[] r : new long[][]{{first, 40}, {second, 60}})
            app.call("POST", "/measure/upload", "{\"measureItemType\":\"heart_hrv\",\"value1\":" + r[1] + ",\"recordTime\":" + r[0]
                    + ",\"uid\":\"" + app.user.getUid() + "\"}");

        // As the heart summary's HRV item opens it (HeartHrvDataActivity.showContext).
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HeartHrvDataActivity.class)
                .putExtra("arg1", true).putExtra("arg2", second);
        // The screen is opened with arg1 set to true and arg2 set to the later record time.
        HeartHrvDataActivity activity = Robolectric.buildActivity(HeartHrvDataActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.hrvDataList);
        // The day list must hold both assessments before the rows are read.
        AppTestKit.await("day list", () -> list.getChildCount() == 2);
        assertEquals("00:20", ((TextView) list.getChildAt(0).findViewById(R.id.itemTitle)).getText().toString());
        assertEquals("40", ((TextView) list.getChildAt(0).findViewById(R.id.itemData)).getText().toString());
        assertEquals("60", ((TextView) list.getChildAt(1).findViewById(R.id.itemData)).getText().toString());
        // The header shows 60, the later value, whose time is the one passed in arg2.
        assertEquals("60", ((TextView) activity.findViewById(R.id.subModuleData1)).getText().toString());

        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // Selecting tab 1 above brings up the week chart.
        LineChart week = activity.findViewById(R.id.chartWeekly);
        AppTestKit.await("week chart", () -> week.getData() != null);
        List<Entry> points = week.getData().getDataSetByIndex(0).getEntries();
        assertEquals(1, points.size());
        // The week has a point only for that day, at (40 + 60) / 2 = 50, and the header switches
        // to the same 50.
        assertEquals(50f, points.get(0).getY(), 0f);
        assertEquals("50", ((TextView) activity.findViewById(R.id.subModuleData1)).getText().toString());
    }
}
