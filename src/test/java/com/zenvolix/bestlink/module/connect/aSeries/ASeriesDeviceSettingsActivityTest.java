/*
 * Checks that changes made on the A settings screens are written to the bound watch and kept in
 * DeviceConfigMMKV. Each test binds through ASeriesBleServiceTest.bind, opens one menu entry with
 * open, and then checks the arguments YCWatch recorded for the matching SDK call. open stores the
 * activity in a field that pickTime and the await lambdas read, so open must run before either of
 * them. The cases covered are alarm add, toggle and delete; overlap checking of sedentary windows;
 * the sedentary weekday bits; the health monitor interval; and the watch language.
 */
package com.zenvolix.bestlink.module.connect.aSeries;

import static com.zenvolix.bestlink.AppTestKit.fragment;
import static com.zenvolix.bestlink.AppTestKit.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.contrarywind.view.WheelView;
import com.yucheng.ycbtsdk.YCBTClient;
import com.yucheng.ycbtsdk.YCWatch;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.basic.AlertDialog;
import com.zenvolix.bestlink.basic.ListDialog;
import com.zenvolix.bestlink.basic.TimePickerDialog;
import com.zenvolix.bestlink.mmkv.AppConfigMMKV;
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;

/** A setting changed on a screen of the A settings menu is written to the linked watch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class ASeriesDeviceSettingsActivityTest {
    private AppTestKit kit;
    private ASeriesDeviceSettingsActivity activity;

    @Before
    public void setUp() throws Exception {
        kit = new AppTestKit();
        kit.signIn();
        // Must be set before bind. watchLanguageIsWrittenToTheWatch expects bind to have written
        // language 0 for English.
        AppConfigMMKV.INSTANCE.setLanguageSetting(2); // the app is in English, so binding sets the watch to English
        ASeriesBleServiceTest.bind(kit);
    }

    @After
    public void tearDown() {
        kit.stop();
    }

    @Test
    public void alarmIsAddedSwitchedOffAndDeletedOnTheWatch() throws Exception {
        // This list fragment stays in use after the detail screen closes. Its view's recycler view
        // is read again below.
        ASeriesAlarmSettingFragment list = open(R.string.alarm_settings, ASeriesAlarmSettingFragment.class);
        list.requireView().findViewById(R.id.addAlarmClock).performClick();
        AppTestKit.await("new alarm screen", () -> fragment(activity, ASeriesAlarmDetailFragment.class) != null);
        View detail = fragment(activity, ASeriesAlarmDetailFragment.class).requireView();
        // Tapping Monday changes the repeat from every day to Monday alone, which gives the 0x81
        // checked below.
        detail.findViewById(R.id.mon).performClick(); // Mondays instead of every day
        detail.findViewById(R.id.saveSetting).performClick();
        AppTestKit.await("alarm on the watch", () -> YCWatch.alarms().size() == 1);
        HashMap<String, Object> alarm = YCWatch.alarms().get(0);
        // The pickers were never moved, so 12:30 is the detail screen's preset time. 0x81 is
        // Monday (0x01) plus the switch-on bit (0x80), matching the "on, Mondays" alarm in the
        // next test.
        assertEquals(Arrays.asList(12, 30, 0x81), Arrays.asList(alarm.get("alarmHour"), alarm.get("alarmMin"), alarm.get("alarmRepeat")));

        RecyclerView rows = list.requireView().findViewById(R.id.recyclerView);
        // Also waits for the list fragment to be back after the detail screen closes, and for its
        // single row.
        AppTestKit.await("alarm listed", () -> fragment(activity, ASeriesAlarmSettingFragment.class) != null && rows.getChildCount() == 1);
        rows.getChildAt(0).findViewById(R.id.toggle).performClick();
        // Switching the alarm off clears 0x80 and keeps 0x01, so the weekday survives on the
        // watch.
        AppTestKit.await("alarm switched off", () -> Integer.valueOf(0x01).equals(YCWatch.alarms().get(0).get("alarmRepeat")));

        // Tapping the row itself, not its toggle, reopens the detail screen. There the app bar's
        // right button asks to delete, through an AlertDialog.
        rows.getChildAt(0).performClick();
        AppTestKit.await("alarm screen", () -> fragment(activity, ASeriesAlarmDetailFragment.class) != null);
        fragment(activity, ASeriesAlarmDetailFragment.class).requireView().findViewById(R.id.appBarRightButton).performClick();
        AppTestKit.await("delete confirmation", () -> fragment(activity, AlertDialog.class) != null);
        fragment(activity, AlertDialog.class).requireView().findViewById(R.id.confirm).performClick();
        AppTestKit.await("alarm deleted", () -> YCWatch.alarms().isEmpty());
    }

    /** An alarm switched off and on again (the list not reloaded in between) is on again on the watch, on its own weekdays. */
    @Test
    public void alarmSwitchedOffAndOnAgainKeepsItsWeekdaysOnTheWatch() throws Exception {
        // Puts an alarm on the watch through the SDK before any screen opens, so the list loads it
        // from the watch and not from a save made on screen.
        YCBTClient.settingAddAlarm(7, 12, 30, 0x81, 0, null); // on, Mondays
        ASeriesAlarmSettingFragment list = open(R.string.alarm_settings, ASeriesAlarmSettingFragment.class);
        RecyclerView rows = list.requireView().findViewById(R.id.recyclerView);
        AppTestKit.await("alarm listed", () -> rows.getChildCount() == 1);
        View toggle = rows.getChildAt(0).findViewById(R.id.toggle);
        toggle.performClick();
        AppTestKit.await("alarm switched off", () -> Integer.valueOf(0x01).equals(YCWatch.alarms().get(0).get("alarmRepeat")));
        // The same toggle view is tapped again with no reload. The await only waits for a value
        // other than 0x01, and the exact 0x81 check then proves the Monday bit was kept.
        toggle.performClick();
        AppTestKit.await("alarm switched on", () -> !Integer.valueOf(0x01).equals(YCWatch.alarms().get(0).get("alarmRepeat")));
        assertEquals(0x81, YCWatch.alarms().get(0).get("alarmRepeat"));
    }

    @Test
    public void overlappingSedentaryWindowsAreRefusedAndSeparateOnesWritten() throws Exception {
        ASeriesLongSeatSettingFragment screen = open(R.string.sedentary_remind_setting, ASeriesLongSeatSettingFragment.class);
        View v = screen.requireView();
        // The reminder switch is turned on, which is why the written repeat value below includes
        // +128.
        v.findViewById(R.id.switchToggle).performClick();
        // The default windows are 08:00-12:00 and 14:00-18:00. Moving the second start to 11:00
        // makes it overlap the first.
        pickTime(v.findViewById(R.id.startLayout2), 11, 0); // 08:00-12:00 and 11:00-18:00
        assertEquals("11:00", ((TextView) v.findViewById(R.id.startTime2)).getText().toString());
        v.findViewById(R.id.saveSetting).performClick();
        assertEquals(activity.getString(R.string.long_seat_time_rang_overlapping), ShadowToast.getTextOfLatestToast());
        // A refused save shows a toast and writes nothing, so the command is still null here.
        assertNull(YCWatch.written("settingLongsite"));

        pickTime(v.findViewById(R.id.startLayout2), 13, 0); // 08:00-12:00 and 13:00-18:00
        v.findViewById(R.id.saveSetting).performClick();
        AppTestKit.await("written to the watch", () -> YCWatch.written("settingLongsite") != null);
        // both windows, every 30 minutes, every day (127) with the switch on (+128)
        assertEquals(Arrays.asList(8, 0, 12, 0, 13, 0, 18, 0, 30, 255), YCWatch.written("settingLongsite"));
        // Only the second, accepted start time of 13 is stored. The refused 11 did not replace it.
        assertEquals(13, DeviceConfigMMKV.INSTANCE.getASettings().getSedentaryAlarmStartTime2()[0]);
    }

    @Test
    public void sedentaryReminderOnOneWeekdayWritesOnlyThatDay() throws Exception {
        ASeriesLongSeatSettingFragment screen = open(R.string.sedentary_remind_setting, ASeriesLongSeatSettingFragment.class);
        View v = screen.requireView();
        v.findViewById(R.id.everyDay).performClick(); // untick every day (127)
        ((ViewGroup) v.findViewById(R.id.checkBoxLayout)).getChildAt(2).performClick(); // tick Wednesday, bit 2
        v.findViewById(R.id.saveSetting).performClick();
        AppTestKit.await("written to the watch", () -> YCWatch.written("settingLongsite") != null);
        // Wednesday alone (4), with the switch left off
        assertEquals(4, YCWatch.written("settingLongsite").get(9));
        assertEquals(4, DeviceConfigMMKV.INSTANCE.getASettings().getSedentaryRepeat());
    }

    @Test
    public void healthMonitorIntervalIsWrittenToTheWatch() throws Exception {
        ASeriesHealthMonitorSettingFragment screen = open(R.string.health_monitor, ASeriesHealthMonitorSettingFragment.class);
        RecyclerView rows = screen.requireView().findViewById(R.id.recyclerView);
        // The row label is built from the localized minute string, so the lookup matches whatever
        // text the screen shows.
        String thirty = "30 " + activity.getString(R.string.minute);
        AppTestKit.await("intervals", () -> row(rows, thirty) != null);
        row(rows, thirty).performClick();
        // One tap on 30 minutes sets three monitors. Heart rate is written as (1, 30), and
        // temperature and blood oxygen as (true, 30), checked below once the heart write is seen.
        AppTestKit.await("written to the watch", () -> Arrays.asList(1, 30).equals(YCWatch.written("settingHeartMonitor")));
        assertEquals(Arrays.asList(true, 30), YCWatch.written("settingTemperatureMonitor"));
        assertEquals(Arrays.asList(true, 30), YCWatch.written("settingBloodOxygenModeMonitor"));
        AppTestKit.await("checked", () -> row(rows, thirty).findViewById(R.id.checkMark).isShown());
        assertEquals(30, DeviceConfigMMKV.INSTANCE.getASettings().getHeartMonitoringIntervalTime());
    }

    @Test
    public void watchLanguageIsWrittenToTheWatch() throws Exception {
        ASeriesLanguageSettingFragment screen = open(R.string.language_setting, ASeriesLanguageSettingFragment.class);
        TextView current = screen.requireView().findViewById(R.id.currentLanguage);
        assertEquals("English", current.getText().toString());
        // This write comes from bind, because the app language was set to English in setUp.
        assertEquals(Arrays.asList(0), YCWatch.written("settingLanguage"));
        screen.requireView().findViewById(R.id.languageLayout).performClick();
        // Waits for the dialog and for both of its language rows, because tapping child 0 needs
        // the list filled.
        AppTestKit.await("language list", () -> fragment(activity, ListDialog.class) != null
                && ((RecyclerView) fragment(activity, ListDialog.class).requireView().findViewById(R.id.dialogRecyclerView)).getChildCount() == 2);
        ((RecyclerView) fragment(activity, ListDialog.class).requireView().findViewById(R.id.dialogRecyclerView)).getChildAt(0).performClick();
        // The first of the two entries is Chinese. Choosing it writes 1 to the watch and changes
        // the shown label to 中文.
        AppTestKit.await("written to the watch", () -> Arrays.asList(1).equals(YCWatch.written("settingLanguage")));
        assertEquals("中文", current.getText().toString());
    }

    /** Opens the time picker of this row and confirms hour:minute. */
    private void pickTime(View row, int hour, int minute) throws Exception {
        row.performClick();
        AppTestKit.await("time picker", () -> fragment(activity, TimePickerDialog.class) != null);
        View picker = fragment(activity, TimePickerDialog.class).requireView();
        // The hour and minute WheelViews sit two levels down inside pickerContainer, at child 0
        // and child 1. Their item index equals the value, since picking 11 shows "11:00".
        ViewGroup wheels = (ViewGroup) ((ViewGroup) ((ViewGroup) picker.findViewById(R.id.pickerContainer)).getChildAt(0)).getChildAt(0);
        ((WheelView) wheels.getChildAt(0)).setCurrentItem(hour);
        ((WheelView) wheels.getChildAt(1)).setCurrentItem(minute);
        picker.findViewById(R.id.confirm).performClick();
        // Waits for the picker to close, so the next tap does not land while the dialog is still
        // up.
        AppTestKit.await("time picked", () -> fragment(activity, TimePickerDialog.class) == null);
    }

    /** Opens the settings screen and taps the menu entry with this title; returns the screen it opens. */
    private <T extends Fragment> T open(int title, Class<T> type) throws Exception {
        // Each call builds a new activity and replaces the field. Any view taken from an earlier
        // activity is no longer the one on screen.
        activity = Robolectric.buildActivity(ASeriesDeviceSettingsActivity.class).setup().get();
        String text = activity.getString(title);
        AppTestKit.await("settings menu", () -> row(activity.findViewById(R.id.functionRecyclerView), text) != null);
        row(activity.findViewById(R.id.functionRecyclerView), text).performClick();
        AppTestKit.await(text + " screen", () -> fragment(activity, type) != null);
        return fragment(activity, type);
    }
}
