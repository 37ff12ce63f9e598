/*
 * Robolectric tests that drive the S-series settings hub and check what the simulated watch
 * records. Before each test a user is signed in, Bluetooth is turned on with a watch in range, and
 * the watch is bound through the link service. After each test, running sync work is allowed to
 * finish, all work is cancelled and the kit is stopped. Each test opens the hub, clicks a row
 * found by its title, then polls with AppTestKit.await, because the watch receives its commands
 * asynchronously after the click.
 */
package com.zenvolix.bestlink.module.connect.sSeries;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;


import app.standin.SWatch;
import com.talbeto.sdk.TGCommandManager;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The S settings hub: the call reminder switch and the heart-rate monitoring screen reach the bound watch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class SSeriesDeviceSettingsActivityTest {
    private AppTestKit kit;
    private SWatch watch;

    @Before
    public void setUp() throws Exception {
        kit = SSeriesTestKit.signedIn();
        watch = SSeriesTestKit.watchInRange();
        // Returns only after the connecting state reaches 139, so every test starts with the watch
        // already bound.
        SSeriesTestKit.bind(watch);
    }

    @After
    public void tearDown() throws Exception {
        // Waits until no SSeriesDataSyncingWorker work is running, then cancels all work, so a
        // sync started by the bind cannot run on into the next test.
        SSeriesTestKit.stop(kit);
    }

    @Test
    public void callReminderSwitchSendsIncomingCallsToTheWatch() throws Exception {
        // Android includes the incoming number in phone-state broadcasts only for apps holding
        // READ_CALL_LOG, so the permission is granted before the hub opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);
        SSeriesDeviceSettingsActivity hub = SSeriesTestKit.openHub();
        // The click goes to the toggle inside the row; clicking the row itself would open a
        // sub-screen instead, as the other tests do.
        SSeriesTestKit.hubRow(hub, R.string.call_remind).findViewById(R.id.functionToggle).performClick();

        // Sends a ringing phone-state broadcast shaped the way the telephony system sends one.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "13800138000"));
        AppTestKit.await("call reminder on the watch", () -> !watch.messages().isEmpty());
        // The first message must carry the number in its second slot, with null in the first and
        // third slots.
        assertArrayEquals(new String[]{null, "13800138000", null}, watch.messages().get(0));
    }

    /** Switching raise-wrist-to-wake on sends "on" to the watch. */
    @Test
    public void raiseWristSwitchSendsItsStateToTheWatch() throws Exception {
        SSeriesDeviceSettingsActivity activity = SSeriesTestKit.openHub();
        SSeriesTestKit.hubRow(activity, R.string.raise_wrist_to_turn_on).performClick();
        AppTestKit.await("raise-wrist screen", () -> AppTestKit.firstFragment(activity, SSeriesRaiseWristWakeFragment.class) != null);
        // The toggle is looked up in the fragment's own view, because the hub's rows also hold
        // functionToggle ids.
        AppTestKit.firstFragment(activity, SSeriesRaiseWristWakeFragment.class).requireView().findViewById(R.id.functionToggle).performClick();

        // written returns null until the watch has received that setting command, so this loop
        // waits for the send.
        AppTestKit.await("sent", () -> watch.written(TGCommandManager.SETTING, TGCommandManager.RAISE_WRIST) != null);
        assertArrayEquals(new byte[]{1, 0}, watch.written(TGCommandManager.SETTING, TGCommandManager.RAISE_WRIST)); // 16-bit little-endian 1: on
    }

    @Test
    public void heartRateMonitoringSettingsReachTheWatch() throws Exception {
        SSeriesDeviceSettingsActivity activity = SSeriesTestKit.openHub();
        SSeriesTestKit.hubRow(activity, R.string.hr_detection_setting).performClick();
        AppTestKit.await("monitoring screen", () -> AppTestKit.firstFragment(activity, SSeriesHeartRateMonitoring.class) != null);
        View screen = AppTestKit.firstFragment(activity, SSeriesHeartRateMonitoring.class).requireView();
        screen.findViewById(R.id.allDayToggle).performClick(); // only between the start and stop times
        screen.findViewById(R.id.rangeToggle).performClick(); // no high / low alert
        // Save sends both the mode command and the range command.
        screen.findViewById(R.id.saveSetting).performClick();

        // Only the range command is awaited, so the mode assertion below depends on the mode
        // command having been written by that point.
        AppTestKit.await("range sent", () -> watch.written(TGCommandManager.SETTING, TGCommandManager.HR_RANGE) != null);
        // 16-bit little-endian: with range, 09:00, every 15 minutes, until 23:00, mode 1 (alert off)
        assertArrayEquals(new byte[]{1, 0, 9, 0, 0, 0, 15, 0, 23, 0, 0, 0, 1, 0},
                watch.written(TGCommandManager.SETTING, TGCommandManager.HR_MODE));
        // min and max alerts off, 100 and 60 bpm
        assertArrayEquals(new byte[]{0, 0, 0, 0, 100, 0, 60, 0}, watch.written(TGCommandManager.SETTING, TGCommandManager.HR_RANGE));
    }
}
