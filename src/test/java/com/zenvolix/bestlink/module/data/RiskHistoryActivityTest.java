/*
 * A Robolectric test of the risk history screen for the blood-pressure category. A normal reading
 * from one hour earlier is uploaded, and the screen is opened the way the blood-pressure summary
 * opens it. The test then expects exactly one day row, showing the no-abnormality text and an
 * empty risk title.
 */
package com.zenvolix.bestlink.module.data;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The risk history of a category lists one assessment per day with readings, with its level. */
@RunWith(RobolectricTestRunner.class)
public class RiskHistoryActivityTest {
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
    public void dayWithoutRisksShowsNoAbnormality() throws Exception {
        // 118/76, recorded 3,600,000 ms, that is one hour, before now, so it falls on today's row.
        app.call("POST", "/measure/upload", "{\"value1\":118,\"value2\":76,\"measureItemType\":\"bp\",\"measureMode\":2,\"recordTime\":"
                + (System.currentTimeMillis() - 3_600_000) + ",\"uid\":\"" + app.user.getUid() + "\"}");
        // As the blood-pressure summary opens it (RiskHistoryActivity.showRiskByType).
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RiskHistoryActivity.class).putExtra("arg1", "BloodPressure");
        Activity activity = Robolectric.buildActivity(RiskHistoryActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.historyRecordList);
        // The list has no laid-out children on its own here, so each poll measures it at 1080 by
        // 1920 and lays it out before counting rows.
        AppTestKit.await("history row", () -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            return list.getChildCount() > 0;
        });
        // One day with readings gives exactly one row.
        assertEquals(1, list.getChildCount());
        assertEquals(activity.getString(R.string.no_abnormal), ((TextView) list.getChildAt(0).findViewById(R.id.infoValue)).getText().toString());
        // A day without risks leaves the risk title empty.
        assertEquals("", ((TextView) list.getChildAt(0).findViewById(R.id.riskTitle)).getText().toString());
    }
}
