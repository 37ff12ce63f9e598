package com.zenvolix.bestlink.worker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.evmero.protocol.model.datas.OriginData3;
import com.evmero.protocol.model.datas.TimeData;
import com.google.gson.JsonArray;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.entity.User;
import com.zenvolix.bestlink.module.HomeExtKt;
import com.zenvolix.bestlink.module.connect.BaseService;
import com.zenvolix.bestlink.module.connect.gSeries.GSeriesBleServiceTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.standin.GWatch;

/** The G data sync reads the measurements the G watch holds and uploads them; a later sync uploads only what is new. */
@RunWith(RobolectricTestRunner.class)
public class GSeriesDataSyncingWorkerTest {
    private AppTestKit kit;
    private User user;

    @Before
    public void setUp() throws Exception {
        kit = new AppTestKit();
        AppTestKit.bluetoothOn();
        BaseService.Companion.getLiveConnectingDeviceState().setValue(null); // a fresh process: no link yet
        phoneReadyToSync();
        user = kit.signIn();
    }

    @After
    public void tearDown() {
        kit.stop();
    }

    @Test
    public void syncUploadsTheWatchMeasurementsAndThenOnlyNewOnes() throws Exception {
        GWatch watch = GWatch.reset();
        watch.fiveMinuteData.add(record(5, 70, 120, 80));
        watch.fiveMinuteData.add(record(10, 72, 122, 82));
        // Binding the watch starts the half-hourly sync, which runs at once.
        GSeriesBleServiceTest.bind(kit, watch);
        AppTestKit.await("first sync done", () -> uploaded("heart_rate") == 10 && uploaded("bp") == 2
                && !running("g_series_periodic_worker") && idle());
        assertEquals(10, uploaded("heart_rate"));

        watch.fiveMinuteData.add(record(15, 74, 124, 84));
        HomeExtKt.syncData(false); // pull to refresh on the home screen
        AppTestKit.await("second sync done", () -> done("g_series_onetime_worker") && idle());
        assertEquals(3, uploaded("bp"));
        assertEquals(15, uploaded("heart_rate"));
    }

    /** The phone is online (validated) and its battery is not low, so the syncs' constraints hold. */
    static void phoneReadyToSync() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    /** The app's sync state is back to idle (the last sync's end has reached the main thread). */
    static boolean idle() {
        return Integer.valueOf(WorkerController.SYNC_STATE_IDLE).equals(WorkerController.INSTANCE.getLiveSyncState().getValue());
    }

    /** The one-time work of this tag (a sync started by syncNow) has run to its end. */
    static boolean done(String tag) {
        List<WorkInfo> work = work(tag);
        return !work.isEmpty() && work.stream().allMatch(w -> w.getState().isFinished());
    }

    private static boolean running(String tag) {
        return work(tag).stream().anyMatch(w -> w.getState() == WorkInfo.State.RUNNING);
    }

    private static List<WorkInfo> work(String tag) {
        try {
            return WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag(tag).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A five-minute record of today at 00:mm: heart rate hr in each minute, one blood pressure. */
    private static OriginData3 record(int minute, int hr, int sbp, int dbp) {
        Calendar c = Calendar.getInstance();
        OriginData3 r = new OriginData3();
        r.setmTime(new TimeData(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), 0, minute, 0));
        r.setPpgs(new int[]{hr, hr, hr, hr, hr});
        r.setHighValue(sbp);
        r.setLowValue(dbp);
        return r;
    }

    /** How many measurements of the type the server holds for the user today. */
    private int uploaded(String type) {
        return uploaded(kit, user, type).size();
    }

    /** The measurements of the type the server holds for the user today (one entry a record). */
    static JsonArray uploaded(AppTestKit kit, User user, String type) {
        try {
            String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            return kit.call("GET", "/measure/getDaily?uid=" + user.getUid() + "&measureItemType=" + type + "&date=" + day, null)
                    .getAsJsonObject("data").getAsJsonArray("valueList");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
