/*
 * Checks that an alarm set in an empty slot is sent to the F watch as a REMIND command, and that
 * switching it on sends a second REMIND. The hub opens the alarm list, the first empty slot opens
 * the detail screen, and saving returns to the list where the new row's toggle is tapped. Commands
 * are read back from the test server for this IMEI through WatchScreens.
 */
package com.zenvolix.bestlink.module.connect.fSeries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.contrarywind.view.WheelView;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** The F watch's alarms: an alarm set on an empty slot and then switched on reaches the watch each time. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class FSeriesAlarmClockListFragmentTest {
    private static final String IMEI = "860000000000157";
    private AppTestKit kit;

    @Before
    public void setUp() throws Exception {
        kit = new AppTestKit();
        kit.signIn();
        WatchScreens.bindWatch(kit, IMEI, "bestlink-f", "bestlink-f");
    }

    @After
    public void tearDown() {
        kit.stop();
    }

    @Test
    public void alarmIsSetThenSwitchedOn() throws Exception {
        FSeriesDeviceSettingsActivity hub = Robolectric.buildActivity(FSeriesDeviceSettingsActivity.class).setup().get();
        WatchScreens.openMenu(hub, R.string.alarm_settings);
        RecyclerView list = WatchScreens.screen(hub, FSeriesAlarmClockListFragment.class).requireView().findViewById(R.id.recyclerView);
        // Empty slots show the add-new-alarm text. The await ensures the slots are loaded before
        // child 0 is tapped.
        AppTestKit.await("empty slots", () -> AppTestKit.row(list, hub.getString(R.string.add_new_alarm_clock)) != null);
        list.getChildAt(0).performClick();

        View detail = WatchScreens.screen(hub, FSeriesAlarmClockDetailFragment.class).requireView();
        ((WheelView) detail.findViewById(R.id.hourPicker)).setCurrentItem(7);
        ((WheelView) detail.findViewById(R.id.minutePicker)).setCurrentItem(5);
        detail.findViewById(R.id.everyday).performClick();
        detail.findViewById(R.id.saveSetting).performClick();
        AppTestKit.await("alarm sent", () -> WatchScreens.lastCommand(kit, IMEI, "REMIND") != null);
        // The alarm is saved switched off, as the 0 in the middle field shows. After the toggle,
        // the same command is expected with 1 there.
        assertEquals(Arrays.asList("07:05-0-2", "", ""), WatchScreens.lastCommand(kit, IMEI, "REMIND"));

        AppTestKit.await("alarm listed", () -> AppTestKit.row(list, "07:05") != null);
        View alarm = AppTestKit.row(list, "07:05");
        assertNotNull(AppTestKit.find(alarm, hub.getString(R.string.everyday)));
        alarm.findViewById(R.id.toggle).performClick();
        // Waits for a second REMIND so the toggle's command is not mistaken for the save's.
        AppTestKit.await("switch sent", () -> WatchScreens.count(kit, IMEI, "REMIND") == 2);
        assertEquals(Arrays.asList("07:05-1-2", "", ""), WatchScreens.lastCommand(kit, IMEI, "REMIND"));
    }
}
