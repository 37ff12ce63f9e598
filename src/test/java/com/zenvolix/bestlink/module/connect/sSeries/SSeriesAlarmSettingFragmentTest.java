package com.zenvolix.bestlink.module.connect.sSeries;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.standin.SWatch;
import com.contrarywind.view.WheelView;
import com.talbeto.sdk.bean.TGAlarm;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** S alarms: added one after another on a new watch, both are kept; deleting the first leaves the second. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class SSeriesAlarmSettingFragmentTest {
    private AppTestKit kit;
    private SWatch watch;
    private SSeriesDeviceSettingsActivity hub;

    @Before
    public void setUp() throws Exception {
        kit = SSeriesTestKit.signedIn();
        watch = SSeriesTestKit.watchInRange();
        SSeriesTestKit.bind(watch);
    }

    @After
    public void tearDown() throws Exception {
        SSeriesTestKit.stop(kit);
    }

    @Test
    public void twoAlarmsAreKeptAndDeleteRemovesTheChosenOne() throws Exception {
        RecyclerView list = openAlarmList();

        add(7, 30);
        AppTestKit.await("first alarm listed", () -> times(list).equals(List.of("07:30")));
        add(8, 45);
        AppTestKit.await("both alarms listed", () -> times(list).equals(List.of("07:30", "08:45")));

        list.getChildAt(0).performClick();
        AppTestKit.await("alarm detail", () -> AppTestKit.firstFragment(hub, SSeriesAlarmDetailFragment.class) != null);
        // The detail screen's right app-bar button deletes the alarm that was opened, here the
        // first, 07:30.
        AppTestKit.firstFragment(hub, SSeriesAlarmDetailFragment.class).requireView().findViewById(R.id.appBarRightButton).performClick();
        AppTestKit.await("second alarm left", () -> times(list).equals(List.of("08:45")));

        List<String> onWatch = new ArrayList<>();
        // Entries of type 0 are left out, and hour and minute are joined without padding, so 08:45
        // on the watch reads 8:45.
        for (TGAlarm a : watch.alarms()) if (a.getType() != 0) onWatch.add(a.getHour() + ":" + a.getMinute());
        assertEquals(List.of("8:45"), onWatch);
    }

    @Test
    public void switchingAnAlarmOffKeepsTheTenthOne() throws Exception {
        RecyclerView list = openAlarmList();
        List<String> ten = new ArrayList<>();
        for (int hour = 1; hour <= 10; hour++) {
            add(hour, 0);
            ten.add(String.format("%02d:00", hour));
            // ten grows by one entry each pass, so each wait expects exactly the alarms added so
            // far (01:00, 02:00, 03:00 after the third) before the next add starts.
            AppTestKit.await("alarm listed", () -> times(list).equals(ten));
        }

        // switch the first alarm (01:00) off
        list.getChildAt(0).findViewById(R.id.toggle).performClick();
        AppTestKit.await("switched off on the watch", () -> {
            // Finds the 01:00 alarm and counts it as switched off once the lowest bit of its
            // repeat value is clear; while it is missing, the wait keeps polling.
            for (TGAlarm a : watch.alarms()) if (a.getHour() == 1 && a.getType() != 0) return (a.getRepeat() & 1) == 0;
            return false;
        });

        List<String> onWatch = new ArrayList<>();
        for (TGAlarm a : watch.alarms()) if (a.getType() != 0) onWatch.add(a.getHour() + ":" + a.getMinute());
        // All ten alarms must still be on the watch after the switch, from 1:0 to 10:0.
        assertEquals(List.of("1:0", "2:0", "3:0", "4:0", "5:0", "6:0", "7:0", "8:0", "9:0", "10:0"), onWatch);
    }

    /** The hub's alarm screen, opened; its list. */
    private RecyclerView openAlarmList() throws Exception {
        hub = SSeriesTestKit.openHub();
        SSeriesTestKit.hubRow(hub, R.string.alarm_settings).performClick();
        AppTestKit.await("alarm screen", () -> AppTestKit.firstFragment(hub, SSeriesAlarmSettingFragment.class) != null);
        return AppTestKit.firstFragment(hub, SSeriesAlarmSettingFragment.class).requireView().findViewById(R.id.recyclerView);
    }

    /** Add, then every day at this time, then save (the screen goes back to the list, which reads the watch again). */
    private void add(int hour, int minute) throws Exception {
        AppTestKit.firstFragment(hub, SSeriesAlarmSettingFragment.class).requireView().findViewById(R.id.addNewAlarm).performClick();
        AppTestKit.await("new alarm", () -> AppTestKit.firstFragment(hub, SSeriesAlarmDetailFragment.class) != null);
        android.view.View detail = AppTestKit.firstFragment(hub, SSeriesAlarmDetailFragment.class).requireView();
        ((WheelView) detail.findViewById(R.id.hourPicker)).setCurrentItem(hour);
        ((WheelView) detail.findViewById(R.id.minutePicker)).setCurrentItem(minute);
        // Every day is tapped before saving, so each added alarm repeats on all days.
        detail.findViewById(R.id.everyday).performClick();
        detail.findViewById(R.id.saveSetting).performClick();
        AppTestKit.await("back to the list", () -> AppTestKit.firstFragment(hub, SSeriesAlarmDetailFragment.class) == null);
    }

    private static List<String> times(RecyclerView list) {
        List<String> out = new ArrayList<>();
        // Reads the time label of each row in child order; this counts only rows the RecyclerView
        // has laid out, which the tall screen qualifier gives room for.
        for (int i = 0; i < list.getChildCount(); i++) out.add(((TextView) list.getChildAt(i).findViewById(R.id.time)).getText().toString());
        return out;
    }
}
