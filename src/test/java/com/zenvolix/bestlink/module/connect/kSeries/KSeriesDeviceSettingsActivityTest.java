/*
 * Checks the K-series 4G watch settings activity, which reaches the watch through the fake server
 * rather than a Bluetooth link. setUp matches a watch to the signed-in user on the server, clears
 * the stored device config, stores the returned record as the current device, and reports a
 * battery and online state for it. Tests that call activateSim before opening the screen expect
 * settings to go out as commands; the one that does not expects the activation prompt instead.
 */
package com.zenvolix.bestlink.module.connect.kSeries;

import static com.zenvolix.bestlink.AppTestKit.row;
import static com.zenvolix.bestlink.AppTestKit.showsDialogWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.entity.PlatformSupportDevice;
import com.zenvolix.bestlink.entity.User;
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV;
import com.zenvolix.bestlink.module.connect.fSeries.WatchScreens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The K-series 4G watch settings screen sends a changed setting to the watch through the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class KSeriesDeviceSettingsActivityTest {
    private static final String IMEI = "860000000000029";
    private AppTestKit kit;

    @Before
    public void setUp() throws Exception {
        kit = new AppTestKit();
        User user = kit.signIn();
        String bind = "{\"product\":\"k9l\",\"alias\":\"k9l\",\"name\":\"My K\",\"imei\":\"" + IMEI + "\",\"uid\":\"" + user.getUid() + "\"}";
        JsonObject rec = kit.call("POST", "/user/device/match", bind).getAsJsonObject("data");
        // The clear-then-store order here is the same one the unbind test repeats for its second
        // watch.
        DeviceConfigMMKV.INSTANCE.clearConfig();
        DeviceConfigMMKV.INSTANCE.setDeviceInfo(new Gson().fromJson(rec, PlatformSupportDevice.class));
        kit.server.deviceReport(IMEI, "{\"electric\":70,\"online\":1}");
    }

    @After
    public void tearDown() {
        kit.stop();
    }

    @Test
    public void stepCountSwitchIsSentToTheWatch() throws Exception {
        // With the SIM active, the toggle must send a command and no activation prompt may appear.
        kit.server.activateSim(IMEI);
        KSeriesDeviceSettingsActivity activity = Robolectric.buildActivity(KSeriesDeviceSettingsActivity.class).setup().get();
        RecyclerView menu = activity.findViewById(R.id.functionRecyclerView);
        String step = activity.getString(R.string.count_step);
        AppTestKit.await("menu shown", () -> row(menu, step) != null);
        row(menu, step).findViewById(R.id.functionToggle).performClick();
        // The raw list of sent commands is searched as text only to wait; the checks below parse
        // it as a JSON array and read its last entry, the command this tap sent.
        AppTestKit.await("command sent", () -> kit.server.sentCommands(IMEI).contains("PEDO"));
        JsonArray sent = JsonParser.parseString(kit.server.sentCommands(IMEI)).getAsJsonArray();
        JsonObject last = sent.get(sent.size() - 1).getAsJsonObject();
        assertEquals("PEDO", last.get("cmd").getAsString());
        assertEquals("K9L", last.get("factory").getAsString());
        // After the tap, the step-count command's first param is 1.
        assertEquals("1", last.getAsJsonArray("params").get(0).getAsString());
        assertFalse(showsDialogWith(activity, activity.getString(R.string.activate_watch)));
    }

    @Test
    public void inactiveSimAsksForActivation() throws Exception {
        KSeriesDeviceSettingsActivity activity = Robolectric.buildActivity(KSeriesDeviceSettingsActivity.class).setup().get();
        String prompt = activity.getString(R.string.activate_watch);
        AppTestKit.await("activation prompt", () -> showsDialogWith(activity, prompt));
        assertTrue(showsDialogWith(activity, prompt));
    }

    @Test
    public void anotherWatchBoundAfterUnbindingShowsOnlyItsOwnSettings() throws Exception {
        kit.server.activateSim(IMEI);
        KSeriesDeviceSettingsActivity first = Robolectric.buildActivity(KSeriesDeviceSettingsActivity.class).setup().get();
        AppTestKit.await("first watch shown", () -> ("IMEI:" + IMEI).equals(imeiShown(first)));
        first.findViewById(R.id.disconnect).performClick();
        // Confirming the unbind dialog finishes the activity, which the wait below takes as the
        // sign the first watch is gone.
        WatchScreens.clickInDialog(first, first.getString(R.string.sure_to_unbind_device), R.id.confirm);
        AppTestKit.await("unbound", first::isFinishing);

        // Another K watch is bound in the same run of the app, stored as the bind stores it.
        String other = "860000000000030";
        String bind = "{\"product\":\"k9l\",\"alias\":\"k9l\",\"name\":\"My K\",\"imei\":\"" + other + "\",\"uid\":\"" + kit.user.getUid() + "\"}";
        JsonObject rec = kit.call("POST", "/user/device/match", bind).getAsJsonObject("data");
        DeviceConfigMMKV.INSTANCE.clearConfig();
        DeviceConfigMMKV.INSTANCE.setDeviceInfo(new Gson().fromJson(rec, PlatformSupportDevice.class));
        kit.server.activateSim(other);
        kit.server.deviceReport(other, "{\"electric\":40,\"online\":1}");
        KSeriesDeviceSettingsActivity second = Robolectric.buildActivity(KSeriesDeviceSettingsActivity.class).setup().get();
        // Checked at once after setup, before any wait, so even the first state of the new screen
        // must not show the first watch's IMEI.
        assertNotEquals("IMEI:" + IMEI, imeiShown(second)); // not even while the new watch's settings load
        AppTestKit.await("new watch shown", () -> ("IMEI:" + other).equals(imeiShown(second)));
    }

    /** The IMEI line of the settings header. */
    private static String imeiShown(KSeriesDeviceSettingsActivity activity) {
        return ((TextView) activity.findViewById(R.id.connectState)).getText().toString();
    }
}
