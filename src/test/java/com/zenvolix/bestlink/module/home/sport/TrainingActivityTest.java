/*
 * Tests a training session run with the simulated G watch. setUp signs in, connects GWatchLink,
 * and stores one recorded session on the watch: sport type 4, 65 s, one item. start() opens
 * TrainingActivity for type 4 and waits for the watch to enter sport mode. stop() presses back,
 * checks the question in the dialog, then confirms. After 61 s a record must appear on the server;
 * after 20 s none must, and in both cases sport mode ends and the activity finishes.
 */
package com.zenvolix.bestlink.module.home.sport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.evmero.protocol.model.datas.SportModelOriginHeadData;
import com.evmero.protocol.model.datas.SportModelOriginItemData;
import com.evmero.protocol.model.datas.TimeData;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.module.home.GWatchLink;
import com.zenvolix.bestlink.module.home.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Training with the G watch: stopping after a minute uploads the watch's record; stopping sooner discards it. */
@RunWith(RobolectricTestRunner.class)
public class TrainingActivityTest {
    private AppTestKit app;
    private GWatchLink link;

    @Before
    public void setUp() throws Exception {
        app = new AppTestKit();
        app.signIn();
        link = new GWatchLink(app);
        // What the watch will have recorded for this session when the app reads it.
        SportModelOriginHeadData head = new SportModelOriginHeadData();
        head.setStartTime(time(System.currentTimeMillis()));
        // The stop time is 65,000 ms after the start, matching the sportTime of 65 set below.
        head.setStopTime(time(System.currentTimeMillis() + 65_000L));
        // Type 4 matches the arg1 of 4 that start() passes, so the stored record belongs to the
        // session the screen runs.
        head.setSportType(4);
        head.setSportTime(65);
        head.setStepCount(90);
        head.setKcals(6.0);
        head.setAverRate(96);
        head.setRecordCount(1);
        // recordCount 1 matches the single item in this list. The list is keyed by the head, so
        // the watch returns exactly this session.
        link.watch.sports.put(head, List.of(new SportModelOriginItemData(96, 90, 6.0, 60.0, 1)));
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Splits millis into TimeData fields in the default time zone. Calendar.MONTH counts from 0,
     * so +1 gives 1 to 12; January becomes 1.
     */
    private static TimeData time(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return new TimeData(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }

    /** Starts an indoor walk as the sport picker does, and waits out the 3-2-1 countdown. */
    private TrainingActivity start() throws InterruptedException {
        // arg1 carries the sport type and arg2 the name shown.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrainingActivity.class).putExtra("arg1", 4).putExtra("arg2", "Indoor walk");
        TrainingActivity activity = Robolectric.buildActivity(TrainingActivity.class, intent).setup().get();
        // Five seconds of idle clock covers the countdown before the watch is asked to enter sport
        // mode.
        Screens.idle(5000);
        AppTestKit.await("sport mode on the watch", () -> link.watch.sport.isOpen());
        return activity;
    }

    /** Back, then the stop button of the dialog that asks. */
    private static void stop(TrainingActivity activity, int question) throws InterruptedException {
        // `question` is the string id the dialog must show. It differs with how long the session
        // ran, which is how each test proves which branch was taken.
        activity.onBackPressed();
        AppTestKit.await("asked", () -> Screens.dialog(activity) != null);
        View dialog = Screens.dialog(activity).requireView();
        assertEquals(activity.getString(question), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(R.id.confirm).performClick();
    }

    private int records() {
        try {
            // Queries by today's date, so the records counted include this test's upload. The
            // endpoint's data array is counted by its size.
            String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            return app.call("GET", "/sport/data/sport/single/list/year?uid=" + app.user.getUid() + "&date=" + day, null).getAsJsonArray("data").size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void stopAfterAMinuteUploadsTheRecord() throws Exception {
        TrainingActivity activity = start();
        // Sixty-one seconds is past the one-minute line, so the dialog asks sure_to_stop_sport.
        Screens.idle(61_000);
        stop(activity, R.string.sure_to_stop_sport);
        // The upload is awaited before the finish check, as the save is expected to happen on the
        // way out.
        AppTestKit.await("uploaded", () -> records() == 1);
        AppTestKit.await("closed", activity::isFinishing);
        assertFalse(link.watch.sport.isOpen());
    }

    @Test
    public void stopWithinAMinuteDiscardsTheSession() throws Exception {
        TrainingActivity activity = start();
        // Twenty seconds is under a minute, so the dialog asks sure_to_end_this_sport instead.
        Screens.idle(20_000);
        stop(activity, R.string.sure_to_end_this_sport);
        AppTestKit.await("closed", activity::isFinishing);
        AppTestKit.await("sport mode off", () -> !link.watch.sport.isOpen());
        // Checked after sport mode is off and the activity has finished, so a late upload would
        // already have shown up.
        assertEquals(0, records());
    }
}
