/*
 * Uploads one indoor run for the signed-in user through the API, opens sport history, and waits
 * for the row named "Indoor run". Tapping it must start SportDetailActivity. The test then builds
 * that detail activity from the very intent the history screen started, so it gets whatever extras
 * were attached. Finally it checks the detail shows the session name in the app bar and the start
 * time formatted to the minute.
 */
package com.zenvolix.bestlink.module.home.sport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.module.home.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Sport history lists this year's sessions from the server; a session opens its detail. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class SportHistoryActivityTest {
    private AppTestKit app;
    /**
     * Two minutes in the past, so the session has already begun. The end time is start plus
     * 1,800,000 ms, which is 30 minutes and agrees with the duration of 1800 s.
     */
    private final long start = System.currentTimeMillis() - 120_000L;

    @Before
    public void setUp() throws Exception {
        app = new AppTestKit();
        app.signIn();
        // The session is uploaded as a one-element JSON array, with start and end times in epoch
        // milliseconds.
        app.call("POST", "/sport/data/batch/upload/single", "[{\"uid\":\"" + app.user.getUid() + "\",\"activityType\":3,\"activityName\":\"Indoor run\","
                + "\"startTime\":" + start + ",\"endTime\":" + (start + 1_800_000L) + ",\"duration\":1800,\"calorie\":210,\"distance\":4000,\"heartRate\":128}]");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void sessionOpensItsDetail() throws Exception {
        SportHistoryActivity history = Robolectric.buildActivity(SportHistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.monthGroupRecyclerView);
        AppTestKit.await("session listed", () -> Screens.row(list, "Indoor run") != null);
        Screens.row(list, "Indoor run").performClick();
        // Robolectric records the started intent instead of launching anything, so the test only
        // checks which class the intent targets.
        Intent detail = shadowOf(history).getNextStartedActivity();
        assertEquals(SportDetailActivity.class.getName(), detail.getComponent().getClassName());

        SportDetailActivity activity = Robolectric.buildActivity(SportDetailActivity.class, detail).setup().get();
        // Polls until sportTime has non-empty text, since the detail fills its fields only after
        // loading.
        AppTestKit.await("detail", () -> activity.findViewById(R.id.sportTime) != null
                && ((TextView) activity.findViewById(R.id.sportTime)).getText().length() > 0);
        assertEquals("Indoor run", ((TextView) activity.findViewById(R.id.appBarTitle)).getText().toString());
        // The expected text is built from the same start millis with the same pattern in the JVM's
        // default time zone. Since the pattern stops at minutes, the seconds in start do not
        // affect it.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(start)),
                ((TextView) activity.findViewById(R.id.sportTime)).getText().toString());
    }
}
