/*
 * Drives the F-series settings hub under Robolectric against the test server that AppTestKit
 * holds. setUp signs in, binds the watch on the server, stores the returned record as the current
 * device and reports the watch online with battery. Unlike WatchScreens.bindWatch, setUp does not
 * activate the SIM, so each test sets the SIM state itself: the scene-mode test activates it, the
 * inactive test leaves it so the hub asks for activation, and the paid-order test lets the
 * prompt's confirm button activate it. Outcomes are read back from the server, either from the
 * commands it recorded for the IMEI or from its SIM state endpoint.
 */
package com.zenvolix.bestlink.module.connect.fSeries;

import static com.zenvolix.bestlink.AppTestKit.row;
import static com.zenvolix.bestlink.AppTestKit.showsDialogWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The F-series 4G watch settings screen sends a changed setting to the watch through the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class FSeriesDeviceSettingsActivityTest {
    private static final String IMEI = "860000000000017";
    private AppTestKit kit;

    @Before
    public void setUp() throws Exception {
        kit = new AppTestKit();
        User user = kit.signIn();
        // Bound on the server, then stored as the F bind stores it.
        String bind = "{\"product\":\"bestlink-f\",\"alias\":\"bestlink-f\",\"name\":\"My F\",\"imei\":\"" + IMEI + "\",\"uid\":\"" + user.getUid() + "\"}";
        // The data object of the bind answer is the device record; clearConfig runs before
        // setDeviceInfo so that only this watch's record is stored.
        JsonObject rec = kit.call("POST", "/user/device/match", bind).getAsJsonObject("data");
        DeviceConfigMMKV.INSTANCE.clearConfig();
        DeviceConfigMMKV.INSTANCE.setDeviceInfo(new Gson().fromJson(rec, PlatformSupportDevice.class));
        kit.server.deviceReport(IMEI, "{\"electric\":80,\"online\":1}");
    }

    @After
    public void tearDown() {
        kit.stop();
    }

    @Test
    public void sceneModeChangeIsSentToTheWatch() throws Exception {
        kit.server.activateSim(IMEI);
        // setup() takes the activity through create, start and resume, so the hub begins loading
        // the watch's settings at once.
        FSeriesDeviceSettingsActivity activity = Robolectric.buildActivity(FSeriesDeviceSettingsActivity.class).setup().get();
        RecyclerView menu = activity.findViewById(R.id.functionRecyclerView);
        AppTestKit.await("settings loaded", () -> DeviceConfigMMKV.INSTANCE.getFSettings() != null && row(menu, activity.getString(R.string.scene_mode)) != null);
        row(menu, activity.getString(R.string.scene_mode)).performClick();
        AppTestKit.await("scene mode screen", () -> activity.findViewById(R.id.profileTitle) != null);
        // profileTitle sits inside one row of the profile list, so the list is the parent of that
        // row.
        RecyclerView profiles = (RecyclerView) ((View) activity.findViewById(R.id.profileTitle).getParent()).getParent();
        row(profiles, activity.getString(R.string.silent)).performClick();
        // The raw command log is first searched as text for the profile command, then parsed as a
        // JSON array whose last element is the newest command.
        AppTestKit.await("command sent", () -> kit.server.sentCommands(IMEI).contains("profile"));
        JsonArray sent = JsonParser.parseString(kit.server.sentCommands(IMEI)).getAsJsonArray();
        JsonObject last = sent.get(sent.size() - 1).getAsJsonObject();
        assertEquals("profile", last.get("cmd").getAsString());
        // Choosing Silent must send the profile command with "4" as its first parameter.
        assertEquals("4", last.getAsJsonArray("params").get(0).getAsString());
    }

    @Test
    public void inactiveSimAsksForActivation() throws Exception {
        FSeriesDeviceSettingsActivity activity = Robolectric.buildActivity(FSeriesDeviceSettingsActivity.class).setup().get();
        String prompt = activity.getString(R.string.activate_watch);
        // The activation dialog appears because the server still holds the SIM as inactive, since
        // setUp never activated it.
        AppTestKit.await("activation prompt", () -> showsDialogWith(activity, prompt));
        assertTrue(showsDialogWith(activity, prompt));
    }

    @Test
    public void activateNowActivatesAPaidSim() throws Exception {
        kit.server.paySimOrder(IMEI);
        FSeriesDeviceSettingsActivity activity = Robolectric.buildActivity(FSeriesDeviceSettingsActivity.class).setup().get();
        // paySimOrder gives the server a paid order for the SIM, so confirming the prompt can
        // activate it; clickInDialog waits for the dialog before clicking.
        WatchScreens.clickInDialog(activity, activity.getString(R.string.activate_watch), R.id.confirm);
        // Success is judged on the server's SIM state, not on what the screen shows.
        AppTestKit.await("SIM activated", () -> "已激活".equals(simState()));
    }

    /** The SIM state the server answers for the watch ("未激活" / "已激活"). */
    private String simState() {
        try {
            // The state sits two levels down, in data.data of the response; any failure is
            // rethrown unchecked, so callers such as the await condition need not declare it.
            return kit.call("GET", "/recharge/order/sim/state/" + IMEI, null).getAsJsonObject("data").get("data").getAsString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
