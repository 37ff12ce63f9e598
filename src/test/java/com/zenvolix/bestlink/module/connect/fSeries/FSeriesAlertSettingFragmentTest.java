/*
 * Checks that a relative's F watch alert settings, opened from the relative's page, act on the
 * relative's watch and not on the user's own. The user's own F watch is bound with its fall alert
 * off, and a relative wearing another F watch is added. The relative's device settings are opened
 * first so their settings are stored for that IMEI. The fall switch is then toggled, sent as
 * FALLDOWN to the relative's IMEI, and shown as on after a fixed wait.
 */
package com.zenvolix.bestlink.module.connect.fSeries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV;
import com.zenvolix.bestlink.module.relative.FamilyFDeviceSetFragment;
import com.zenvolix.bestlink.module.relative.RelativesManagerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

/** A relative's F watch alert settings, opened from the relative's page, send to and show the relative's watch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class FSeriesAlertSettingFragmentTest {
    /**
     * Two IMEIs are used so that a command sent to the wrong watch shows up under OWN and not
     * THEIRS.
     */
    private static final String OWN = "860000000000074", THEIRS = "860000000000082";
    private AppTestKit kit;
    private String relative;

    @Before
    public void setUp() throws Exception {
        kit = new AppTestKit();
        kit.signIn();
        WatchScreens.bindWatch(kit, OWN, "bestlink-f", "bestlink-f"); // the user's own F watch, fall alert off
        // Returns the relative's identifier, which openRelative takes to show that relative's
        // page.
        relative = WatchScreens.relativeWearingF(kit, "13700003333", THEIRS);
    }

    @After
    public void tearDown() {
        kit.stop();
    }

    @Test
    public void relativesFallSwitchShowsTheRelativesWatch() throws Exception {
        RelativesManagerActivity page = WatchScreens.openRelative(relative);
        // The relative's device settings load their watch's settings first, as a user passes through them.
        WatchScreens.openRow(page, R.id.relativeFunctions, R.string.device_setting);
        WatchScreens.screen(page, FamilyFDeviceSetFragment.class);
        // Waits until the stored family F settings belong to THEIRS and not to the user's own
        // watch.
        AppTestKit.await("relative's settings", () -> DeviceConfigMMKV.INSTANCE.getFamilyFSettings() != null
                && THEIRS.equals(DeviceConfigMMKV.INSTANCE.getFamilyFSettings().getImei()));
        // Returns to the relative's page so the alert reminder row can be opened from it.
        page.onBackPressed();
        WatchScreens.openRow(page, R.id.relativeFunctions, R.string.alert_reminder);
        RecyclerView alerts = WatchScreens.screen(page, FSeriesAlertSettingFragment.class).requireView().findViewById(R.id.alertRecyclerView);
        String fall = page.getString(R.string.fall_alert);
        // The fall switch starts off here, so one tap turns it on.
        AppTestKit.row(alerts, fall).findViewById(R.id.functionToggle).performClick();
        AppTestKit.await("fall alert sent", () -> WatchScreens.lastCommand(kit, THEIRS, "FALLDOWN") != null);
        WatchScreens.settle(2000); // the screen then reads the watch's value back; nothing tells when it has
        // The relative's watch received "1". The toggle is checked next, after the read-back the
        // settle waited for.
        assertEquals(Collections.singletonList("1"), WatchScreens.lastCommand(kit, THEIRS, "FALLDOWN"));
        View toggle = AppTestKit.row(alerts, fall).findViewById(R.id.functionToggle);
        assertTrue(((CompoundButton) toggle).isChecked());
    }
}
