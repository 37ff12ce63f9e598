/*
 * Uploads one night of standard sleep in a batch and opens the sleep summary, checking that its
 * first item shows the night's total. It then follows the click into the sleep chart and checks
 * the night's span, total and stage slices. at() builds local times, so the expected labels are
 * formatted in the same time zone the screens use.
 */
package com.zenvolix.bestlink.module.data.sleep;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** The sleep summary shows last night's sleep; its item opens that night's chart with its stages. */
@RunWith(RobolectricTestRunner.class)
public class SleepDataSummaryActivityTest {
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

    /**
     * Returns the epoch millis of hour:minute on the day daysBack days before today, in the
     * default zone. Seconds and millis are zeroed so formatted times match exactly.
     */
    private static long at(int daysBack, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysBack);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void sleepItemOpensTheNightsChart() throws Exception {
        // 23:00 two days back to 06:30 yesterday spans 7 h 30 min, or 27000 s, the allSleepTime
        // below. Deep 9000 plus light 18000 add up to that total.
        long down = at(2, 23, 0), up = at(1, 6, 30);
        // As the G watch sync uploads a night (StandardSleep in measureContentJson, recorded at bedtime).
        String night = "{\\\"sleepDate\\\":\\\"" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(down) + "\\\",\\\"sleepDown\\\":" + down
                + ",\\\"sleepUp\\\":" + up + ",\\\"allSleepTime\\\":27000,\\\"lowSleepTime\\\":18000,\\\"deepSleepTime\\\":9000,\\\"remSleepTime\\\":0,"
                + "\\\"wakeupDuration\\\":0,\\\"recordTime\\\":" + down + ",\\\"sleepLine\\\":\\\"0011221100\\\"}";
        // The night is JSON carried as a string in measureContentJson, so its quotes are escaped
        // for Java and again for the outer JSON. sleepDate is the bedtime's date.
        app.call("POST", "/measure/uploadBatch", "{\"measureItemType\":\"sleep_standard\",\"uid\":\"" + app.user.getUid()
                + "\",\"measureDataList\":[{\"measureType\":0,\"recordTime\":" + down + ",\"measureContentJson\":\"" + night + "\"}]}");

        SleepDataSummaryActivity summary = Robolectric.buildActivity(SleepDataSummaryActivity.class).setup().get();
        RecyclerView items = summary.findViewById(R.id.sleepModuleList);
        // Any item appearing means the summary's load has come back, and the sleep item is
        // expected first.
        AppTestKit.await("sleep items", () -> items.getChildCount() > 0);
        View sleep = items.getChildAt(0);
        String hrs = summary.getString(R.string.hrs), mins = summary.getString(R.string.mins);
        // 27000 s is shown as 7 hrs and 30 mins, joined with the string resources and no spaces.
        assertEquals("7" + hrs + "30" + mins, ((TextView) sleep.findViewById(R.id.subModuleData1)).getText().toString());
        sleep.performClick();

        Intent opened = shadowOf(summary).getNextStartedActivity();
        assertEquals(SleepDurationDataActivity.class.getName(), opened.getComponent().getClassName());
        SleepDurationDataActivity chart = Robolectric.buildActivity(SleepDurationDataActivity.class, opened).setup().get();
        TextView span = chart.findViewById(R.id.dataPointTime);
        // The span label contains "~" only once the night has loaded, which the wait uses as its
        // signal.
        AppTestKit.await("the night", () -> span.getText().toString().contains("~"));
        SimpleDateFormat f = new SimpleDateFormat("MM/dd HH:mm", Locale.US);
        // Bedtime and wake time are shown as MM/dd HH:mm, joined by " ~ ".
        assertEquals(f.format(down) + " ~ " + f.format(up), span.getText().toString());
        assertEquals("7" + hrs + "30" + mins, ((TextView) chart.findViewById(R.id.subModuleData1)).getText().toString());
        // The stage pie is read right after the span appears, so the same load is expected to have
        // filled it.
        List<PieEntry> stages = ((PieChart) chart.findViewById(R.id.sleepingDataPieChart)).getData().getDataSetByIndex(0).getEntries();
        assertEquals(9000f, stages.get(0).getValue(), 0f); // deep
        assertEquals(18000f, stages.get(1).getValue(), 0f); // light
    }
}
