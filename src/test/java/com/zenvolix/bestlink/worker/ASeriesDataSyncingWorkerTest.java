/*
 * Loads heart rate, blood pressure and sport history records into the A watch's SDK and runs a
 * sync as pull-to-refresh would. It then checks what the server stores for today. setUp makes the
 * phone meet the sync's constraints with the G sync test's helper, signs in and binds the A watch.
 * The test waits until the one-time A work has finished and the app's sync state is idle. It then
 * reads each measurement type back through the helper that queries today's daily list.
 */
package com.zenvolix.bestlink.worker;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.yucheng.ycbtsdk.YCWatch;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.entity.User;
import com.zenvolix.bestlink.module.HomeExtKt;
import com.zenvolix.bestlink.module.connect.aSeries.ASeriesBleServiceTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/** The A data sync uploads the heart rate, blood pressure and sport records the A watch holds. */
@RunWith(RobolectricTestRunner.class)
public class ASeriesDataSyncingWorkerTest {
    private AppTestKit kit;
    private User user;

    @Before
    public void setUp() throws Exception {
        kit = new AppTestKit();
        // This helper marks the network as validated and the battery at 80 of 100 and discharging,
        // so the sync constraints hold. It runs before sign-in and binding.
        GSeriesDataSyncingWorkerTest.phoneReadyToSync();
        user = kit.signIn();
        ASeriesBleServiceTest.bind(kit);
    }

    @After
    public void tearDown() {
        kit.stop();
    }

    @Test
    public void heartRateBloodPressureAndSportReachTheServer() throws Exception {
        // Two heart rate records at 00:10 and 00:20, then a blood pressure record at 00:15 with
        // 128 over 82, then one walk. Each goes into the watch's history under its own record
        // kind.
        YCWatch.addHistory(0x0506, record(10, "heartStartTime", "heartValue", 72));
        YCWatch.addHistory(0x0506, record(20, "heartStartTime", "heartValue", 75));
        Map<String, Object> bp = record(15, "bloodStartTime", "bloodSBP", 128);
        bp.put("bloodDBP", 82);
        YCWatch.addHistory(0x0508, bp);
        Map<String, Object> walk = record(30, "sportStartTime", "sportStep", 1200);
        // The walk starts at 00:30 and ends 20 × 60_000 = 1_200_000 ms later, at 00:50.
        walk.put("sportEndTime", (Long) walk.get("sportStartTime") + 20 * 60_000L);
        walk.put("sportCalorie", 45);
        walk.put("sportDistance", 900);
        YCWatch.addHistory(0x0502, walk);

        HomeExtKt.syncData(false); // pull to refresh on the home screen
        // Both conditions are needed: the one-time A work has finished, and the app's sync state
        // is back to idle. Only then are the uploads complete and the server worth reading.
        AppTestKit.await("sync done", () -> GSeriesDataSyncingWorkerTest.done("a_series_onetime_worker")
                && GSeriesDataSyncingWorkerTest.idle());
        JsonArray hr = GSeriesDataSyncingWorkerTest.uploaded(kit, user, "heart_rate");
        assertEquals(2, hr.size());
        // The first heart rate entry is expected to be 72, the 00:10 record, ahead of the 00:20
        // one.
        assertEquals(72.0, hr.get(0).getAsJsonObject().get("value1").getAsDouble(), 0);
        JsonArray pressure = GSeriesDataSyncingWorkerTest.uploaded(kit, user, "bp");
        assertEquals(1, pressure.size());
        assertEquals(128.0, pressure.get(0).getAsJsonObject().get("value1").getAsDouble(), 0);
        assertEquals(82.0, pressure.get(0).getAsJsonObject().get("value2").getAsDouble(), 0);
        JsonArray sports = GSeriesDataSyncingWorkerTest.uploaded(kit, user, "sport");
        assertEquals(1, sports.size());
        JsonObject sport = sports.get(0).getAsJsonObject();
        assertEquals(1200.0, sport.get("step").getAsDouble(), 0);
        assertEquals(900.0, sport.get("distance").getAsDouble(), 0);
    }

    /** A history record of today at 00:mm as the watch's SDK hands it: its date, its start time and one value. */
    private static Map<String, Object> record(int minute, String timeKey, String valueKey, int value) {
        // Pinned to today at 00:minute with zero seconds and milliseconds, so minute 15 gives
        // 00:15:00.000. Because the records fall on today, they land on the date the upload check
        // queries.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        Map<String, Object> r = new HashMap<>();
        // The record's date as a yyyy/MM/dd string, alongside its start time in epoch milliseconds
        // under timeKey.
        r.put("sportsDate", new SimpleDateFormat("yyyy/MM/dd").format(c.getTime()));
        r.put(timeKey, c.getTimeInMillis());
        r.put(valueKey, value);
        return r;
    }
}
