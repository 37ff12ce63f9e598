/*
 * Checks that binding an S-series watch gets its steps, heart rate and sleep onto the test server,
 * and that a second sync started from Home leaves one sleep record for the night. setUp signs in,
 * brings the app online and charged, and loads the in-range watch with one day of each kind of
 * data. Each test binds the watch, then polls the server's getDaily answer through daily until the
 * records show up. uploaded and night read that same answer, and tearDown stops the kit after
 * every test.
 */
package com.zenvolix.bestlink.worker;

import static org.junit.Assert.assertEquals;

import app.standin.SWatch;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talbeto.sdk.bean.TGHeartRateData;
import com.talbeto.sdk.bean.TGSleepData;
import com.talbeto.sdk.bean.TGStepData;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.module.connect.sSeries.SSeriesTestKit;
import com.zenvolix.bestlink.module.home.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/** The S watch's steps, heart rate and sleep reach the server through SSeriesDataSyncingWorker, which binding schedules. */
@RunWith(RobolectricTestRunner.class)
public class SSeriesDataSyncingWorkerTest {
    /**
     * Signed-in harness that daily uses for server calls and tearDown stops.
     */
    private AppTestKit kit;
    private SWatch watch;

    @Before
    public void setUp() throws Exception {
        kit = SSeriesTestKit.signedIn();
        SSeriesTestKit.onlineAndCharged();
        watch = SSeriesTestKit.watchInRange();
        TGStepData steps = new TGStepData();
        steps.setDate(new Date());
        steps.setMinuteOffset(60);
        ArrayList<TGStepData.ItemBean> items = new ArrayList<>();
        // Three buckets, one of them empty: the server's totalStep must equal their sum, 120 + 0 +
        // 180 = 300, so a dropped or miscounted zero bucket fails the step assertion.
        for (int count : new int[]{120, 0, 180}) {
            TGStepData.ItemBean item = new TGStepData.ItemBean();
            item.setStepCount(count);
            item.setCalories(6);
            item.setDistance(90);
            item.setActiveTime(1);
            items.add(item);
        }
        steps.setItems(items);
        watch.addSteps(steps);
        TGHeartRateData heart = new TGHeartRateData();
        heart.setDate(new Date());
        // These two readings, 72 and 88, are what the heart summary's count of 2, minValue and
        // maxValue are checked against.
        heart.setItems(new ArrayList<>(Arrays.asList(new TGHeartRateData.ItemBean(5, 72), new TGHeartRateData.ItemBean(10, 88))));
        watch.addHeartRate(heart);
        TGSleepData sleep = new TGSleepData();
        sleep.setDate(new Date());
        sleep.setEndHour(7);
        // The server reports this total back as allSleepTime in seconds: 420 * 60 = 25200.
        sleep.setTotalMinute(420);
        sleep.setDeepMinute(120);
        TGSleepData.ItemBean deep = new TGSleepData.ItemBean();
        deep.setStatus(3);
        deep.setDuration(120);
        sleep.setItems(new ArrayList<>(Arrays.asList(deep)));
        watch.addSleep(sleep);
    }

    @After
    public void tearDown() throws Exception {
        SSeriesTestKit.stop(kit);
    }

    @Test
    public void bindingSyncsStepsHeartRateAndSleepToTheServer() throws Exception {
        SSeriesTestKit.bind(watch);
        // The wait covers all three types before any summary is read, so no assertion runs against
        // a type that has not been uploaded yet.
        AppTestKit.await("all three uploaded", () -> uploaded("sport") && uploaded("heart_rate") && uploaded("sleep_standard"));
        JsonObject steps = daily("sport").getAsJsonObject("summary");
        assertEquals(300, steps.get("totalStep").getAsInt());
        JsonObject heart = daily("heart_rate").getAsJsonObject("summary");
        assertEquals(2, heart.get("count").getAsInt());
        assertEquals(72, heart.get("minValue").getAsInt());
        assertEquals(88, heart.get("maxValue").getAsInt());
        JsonArray nights = daily("sleep_standard").getAsJsonArray("valueList");
        assertEquals(1, nights.size());
        assertEquals(420 * 60, nights.get(0).getAsJsonObject().get("allSleepTime").getAsInt());
    }

    @Test
    public void syncingAgainKeepsOneRecordOfTheNight() throws Exception {
        SSeriesTestKit.bind(watch);
        // Besides both uploads, waits for the live sync state to go idle, so the sync Home starts
        // below does not overlap the first one.
        AppTestKit.await("first sync done", () -> uploaded("heart_rate") && uploaded("sleep_standard")
                && Integer.valueOf(WorkerController.SYNC_STATE_IDLE).equals(WorkerController.INSTANCE.getLiveSyncState().getValue()));
        // The first upload time is kept so the wait below can tell a re-upload from the first
        // record.
        long firstUpload = night().get("uploadTime").getAsLong();
        // Home starts a sync when it opens with the watch connected (at least 3 min after the last one the app asked
        // for: none in a new process, an earlier test's here); the watch still holds last night's sleep.
        ReflectionHelpers.setStaticField(WorkerController.class, "lastSyncCompleteTime", 0L);
        // setup() takes Home through create, start and resume, and opening it with the watch
        // connected starts the second sync.
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Passes once any night in today's list carries an upload time later than the first one,
        // meaning the second sync reached the server.
        AppTestKit.await("night uploaded again", () -> {
            for (JsonElement e : daily("sleep_standard").getAsJsonArray("valueList"))
                if (e.getAsJsonObject().get("uploadTime").getAsLong() > firstUpload) return true;
            return false;
        });
        // After the re-upload there is still exactly one night, not a second entry beside the
        // first.
        assertEquals(1, daily("sleep_standard").getAsJsonArray("valueList").size());
    }

    private JsonObject night() {
        // Only call this after uploaded("sleep_standard") holds; on an empty valueList get(0)
        // throws.
        return daily("sleep_standard").getAsJsonArray("valueList").get(0).getAsJsonObject();
    }

    private boolean uploaded(String type) {
        JsonObject day = daily(type);
        // False when the data has no valueList or an empty one, so a caller can poll it until an
        // upload lands.
        return day.has("valueList") && day.getAsJsonArray("valueList").size() > 0;
    }

    /** Today's records of this type as the server reports them to the app. */
    private JsonObject daily(String type) {
        try {
            // The type is concatenated straight into the JSON body, so it has to be a plain token
            // with no quotes; the data object of the reply is returned.
            return kit.call("POST", "/measure/getDaily", "{\"measureItemType\":\"" + type + "\"}").getAsJsonObject("data");
        } catch (Exception e) {
            // Checked failures are rethrown unchecked, so uploaded, night and the await conditions
            // can call daily without declaring exceptions.
            throw new IllegalStateException(e);
        }
    }
}
