/*
 * Seeds one HbA1c reading on the server for the signed-in user and opens the history screen with
 * that reading's time as its extra. It then checks the first list row's value and grade. setUp
 * signs in before each test, and tearDown stops the kit after it.
 */
package com.zenvolix.bestlink.module.data.bs;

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

/** The HbA1c history lists the member's readings with their grade. */
@RunWith(RobolectricTestRunner.class)
public class GHbDataHistoryActivityTest {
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
    public void readingInRangeIsGradedNormal() throws Exception {
        // One hour before now keeps the record time in the past.
        long time = System.currentTimeMillis() - 3_600_000;
        app.call("POST", "/hemog/add", "{\"uid\":\"" + app.user.getUid() + "\",\"ghb\":5.6,\"recordTime\":" + time + "}");
        // As the summary's HbA1c card opens it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GHbDataHistoryActivity.class).putExtra("arg1", time);
        Activity activity = Robolectric.buildActivity(GHbDataHistoryActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.gHbHistoryRecyclerView);
        // Each poll measures and lays the list out at 1080×1920 before counting children. That
        // way, rows bound after the server reply become child views that the asserts can read.
        AppTestKit.await("history row", () -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            return list.getChildCount() > 0;
        });
        assertEquals("5.6", ((TextView) list.getChildAt(0).findViewById(R.id.value)).getText().toString());
        // A reading of 5.6 is expected to fall in the normal grade.
        assertEquals(activity.getString(R.string.normal), ((TextView) list.getChildAt(0).findViewById(R.id.grade)).getText().toString());
    }
}
