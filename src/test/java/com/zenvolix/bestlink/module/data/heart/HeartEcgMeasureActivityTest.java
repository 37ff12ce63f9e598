/*
 * Links the G-series watch through GSeriesBleService and scripts its ECG info, states, samples and
 * result on a GWatch. It then starts a run from the ECG overview and confirms the save prompts.
 * The latest ECG on the server is checked against the scripted values, and the detail screen is
 * expected to open on its duid. confirm() is package-level, so the A-series test uses it for its
 * own prompts.
 */
package com.zenvolix.bestlink.module.data.heart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evmero.protocol.model.datas.EcgDetectInfo;
import com.evmero.protocol.model.datas.EcgDetectResult;
import com.evmero.protocol.model.datas.EcgDetectState;
import com.evmero.protocol.model.datas.TimeData;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.basic.AlertDialog;
import com.zenvolix.bestlink.entity.PlatformSupportDevice;
import com.zenvolix.bestlink.module.connect.BaseService;
import com.zenvolix.bestlink.module.connect.gSeries.GSeriesBleService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.standin.GWatch;

/** ECG on the G watch: started from the ECG overview, the watch's recording is saved to the server and opened. */
@RunWith(RobolectricTestRunner.class)
public class HeartEcgMeasureActivityTest {
    private AppTestKit app;

    @Before
    public void setUp() throws Exception {
        app = new AppTestKit();
        app.signIn();
        AppTestKit.bluetoothOn();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** Links the G watch as the user's device, as the pairing screen does through the link service. */
    private GWatch connectWatch() throws Exception {
        // GWatch.reset() returns the watch whose MAC, name and password the device record is given
        // below.
        GWatch watch = GWatch.reset();
        String catalogue = "{\"duid\":\"g1-duid\",\"product\":\"bestlink-g\",\"deviceAlias\":\"G1\",\"deviceModel\":\"G1\"}";
        app.server.load("devices", catalogue);
        PlatformSupportDevice device = new Gson().fromJson(catalogue, PlatformSupportDevice.class);
        device.setDeviceDuid("g1-duid");
        device.setMac(watch.mac);
        device.setName(watch.name);
        device.setPassword(watch.password);
        // connectDeviceService only starts the service; its recorded intent is then used to create
        // and run the service by hand.
        GSeriesBleService.Companion.connectDeviceService(device, false);
        BaseService.Companion.getLiveConnectingDeviceState().setValue(null); // not a state left by an earlier link
        Intent connect = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(GSeriesBleService.class, connect).create().startCommand(0, 1);
        // The same ready value, 139, is awaited here as in the A-series link.
        AppTestKit.await("watch ready", () -> Integer.valueOf(139).equals(BaseService.Companion.getLiveConnectingDeviceState().getValue()));
        return watch;
    }

    @Test
    public void recordingFromTheWatchIsSavedAndOpened() throws Exception {
        GWatch watch = connectWatch();
        // These values are set before the run is started, so they are in place when the screen
        // reads the watch.
        watch.ecgInfo = new EcgDetectInfo(250);
        watch.ecgStates.add(new EcgDetectState(50, 0, 74, 41, 388));
        watch.ecgSamples = new int[]{0, 120, 850, 300, -100};
        // The result's 74 and 388.0 are what the saved record is checked for below.
        watch.ecgResult = new EcgDetectResult(true, new TimeData(2024, 3, 5, 9, 30, 0), 74, 41f, 388.0);

        HeartEcgSummaryActivity overview = Robolectric.buildActivity(HeartEcgSummaryActivity.class).setup().get();
        overview.findViewById(R.id.startDetect).performClick();
        Intent measure = shadowOf(overview).getNextStartedActivity();
        assertEquals(HeartEcgMeasureActivity.class.getName(), measure.getComponent().getClassName());
        HeartEcgMeasureActivity activity = Robolectric.buildActivity(HeartEcgMeasureActivity.class, measure).setup().get();
        activity.findViewById(R.id.start).performClick();

        // The value 74 showing in the heart-rate field marks that the watch's state has reached
        // the screen.
        AppTestKit.await("heart rate shown", () -> ((TextView) activity.findViewById(R.id.heartRate)).getText().toString().contains("74"));
        confirm(activity, R.string.need_to_save_ecg_result_or_not);
        confirm(activity, R.string.your_ecg_result_created);

        JsonObject saved = app.call("GET", "/measure/ecg/getLatestOne?uid=" + app.user.getUid(), null).getAsJsonObject("data");
        assertEquals(74, saved.get("avgHeartRate").getAsInt());
        assertEquals(388.0, saved.get("avgQt").getAsDouble(), 0);
        // The samples are stored unchanged as originSign, in the order the watch gave them.
        assertEquals("[0,120,850,300,-100]", saved.get("originSign").getAsString());
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(HeartEcgDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(saved.get("duid").getAsString(), detail.getStringExtra("arg1"));
    }

    /** Waits for the alert with this message and presses its confirm button. */
    static void confirm(FragmentActivity activity, int message) throws Exception {
        String text = activity.getString(message);
        // A one-slot array lets the lambda hand the found dialog out, since the lambda may only
        // capture effectively final locals.
        AlertDialog[] dialog = {null};
        AppTestKit.await("dialog: " + text, () -> {
            // Each poll scans every fragment. The getView() null check comes first because
            // requireView() throws when a dialog has no view yet, and only a dialog whose message
            // text matches exactly is taken.
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (f instanceof AlertDialog && f.getView() != null
                        && text.equals(((TextView) f.requireView().findViewById(R.id.message)).getText().toString())) dialog[0] = (AlertDialog) f;
            return dialog[0] != null;
        });
        // The confirm button of the matched dialog is pressed once.
        dialog[0].requireView().findViewById(R.id.confirm).performClick();
    }
}
