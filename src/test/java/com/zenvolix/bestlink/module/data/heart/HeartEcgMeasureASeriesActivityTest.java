/*
 * Links the A-series watch through its BLE service, starts an ECG run from the ECG overview,
 * answers the hand prompt and feeds live data through YCWatch. After the looper passes the run's
 * time, it confirms the save prompts and reads the latest ECG back from the server. It checks the
 * averages, duration and signal, and that the detail screen opens on the saved duid. confirm() is
 * shared from HeartEcgMeasureActivityTest.
 */
package com.zenvolix.bestlink.module.data.heart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.yucheng.ycbtsdk.YCWatch;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.entity.PlatformSupportDevice;
import com.zenvolix.bestlink.module.connect.BaseService;
import com.zenvolix.bestlink.module.connect.aSeries.ASeriesBleService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** ECG on the A watch: the hand is set on the watch, its live data is averaged over the 55 s run and saved. */
@RunWith(RobolectricTestRunner.class)
public class HeartEcgMeasureASeriesActivityTest {
    private static final String MAC = "C1:00:00:00:00:0B";
    private AppTestKit app;

    @Before
    public void setUp() throws Exception {
        app = new AppTestKit();
        app.signIn();
        Application context = RuntimeEnvironment.getApplication();
        // Bluetooth and the GPS provider are switched on, and YCWatch is reset, before each test,
        // so every link starts from the same device state.
        AppTestKit.bluetoothOn();
        shadowOf(context.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        YCWatch.reset();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** Links the A watch as the user's device, as the scan screen does through the link service. */
    private void connectWatch() throws Exception {
        String catalogue = "{\"duid\":\"a1-duid\",\"product\":\"bestlink-a\",\"deviceAlias\":\"A1\",\"deviceModel\":\"A1\"}";
        app.server.load("devices", catalogue);
        // The device is built from the same JSON the server catalogue holds. It is then given the
        // duid, and the MAC and name that the advertisement below uses.
        PlatformSupportDevice device = new Gson().fromJson(catalogue, PlatformSupportDevice.class);
        device.setDeviceDuid("a1-duid");
        device.setMac(MAC);
        device.setName("A1-000B");
        YCWatch.advertise(MAC, "A1-000B", -50);
        ASeriesBleService.Companion.connectDeviceService(device);
        BaseService.Companion.getLiveConnectingDeviceState().setValue(null); // not a state left by an earlier link
        // connectDeviceService only asks for the service to start. Robolectric records that
        // intent, and the service is then created and given the command by hand.
        Intent connect = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(ASeriesBleService.class, connect).create().startCommand(0, 1);
        // The link counts as ready once the live connecting state reads 139, a value only this
        // link can have set after the reset above.
        AppTestKit.await("watch ready", () -> Integer.valueOf(139).equals(BaseService.Companion.getLiveConnectingDeviceState().getValue()));
    }

    @Test
    public void liveDataOfTheRunIsSavedAndOpened() throws Exception {
        connectWatch();
        HeartEcgSummaryActivity overview = Robolectric.buildActivity(HeartEcgSummaryActivity.class).setup().get();
        overview.findViewById(R.id.startDetect).performClick();
        Intent measure = shadowOf(overview).getNextStartedActivity();
        // With the A watch linked, the overview is expected to start the A-series measure screen.
        assertEquals(HeartEcgMeasureASeriesActivity.class.getName(), measure.getComponent().getClassName());
        HeartEcgMeasureASeriesActivity activity = Robolectric.buildActivity(HeartEcgMeasureASeriesActivity.class, measure).setup().get();

        activity.findViewById(R.id.start).performClick();
        HeartEcgMeasureActivityTest.confirm(activity, R.string.pls_choose_wear_hand); // right hand
        // The hand answer reaches the watch as a single settingHandWear write of 1.
        assertEquals(Collections.singletonList(1), YCWatch.written("settingHandWear"));
        // Two live readings of 70 and 80 are sent. The screen shows the last one, and the saved
        // average is (70 + 80) / 2 = 75.
        for (int hr : new int[]{70, 80}) YCWatch.sendRealData(1539, map("heartValue", hr, "bloodDBP", 78, "bloodSBP", 118));
        YCWatch.sendRealData(1776, map("data", 44f));
        // These samples are expected to be stored as originSign [175,4,-4].
        YCWatch.sendRealData(1541, map("data", Arrays.asList(4000, 100, -100)));
        assertEquals(activity.getString(R.string.heart_rate_placeholder_dynamic, 80), ((TextView) activity.findViewById(R.id.heartRate)).getText().toString());
        // Advancing one second past the run lets its end fire so the save prompt can appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(56)); // the run's 55 s

        HeartEcgMeasureActivityTest.confirm(activity, R.string.need_to_save_ecg_result_or_not);
        HeartEcgMeasureActivityTest.confirm(activity, R.string.your_ecg_result_created);
        JsonObject saved = app.call("GET", "/measure/ecg/getLatestOne?uid=" + app.user.getUid(), null).getAsJsonObject("data");
        assertEquals(75.0, saved.get("avgHeartRate").getAsDouble(), 0);
        assertEquals(44.0, saved.get("avgHrv").getAsDouble(), 0);
        // The saved duration is the run's 55 s, not the idled 56.
        assertEquals(55, saved.get("duration").getAsInt());
        assertEquals("[175,4,-4]", saved.get("originSign").getAsString());
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(HeartEcgDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(saved.get("duid").getAsString(), detail.getStringExtra("arg1"));
    }

    /**
     * Builds a map from alternating key and value arguments. Keys must be Strings and the argument
     * count even, or the cast or kv[i + 1] throws.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
