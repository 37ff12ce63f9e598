package com.zenvolix.bestlink.module.connect.gSeries;

import static com.zenvolix.bestlink.AppTestKit.fragment;
import static com.zenvolix.bestlink.AppTestKit.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.contrarywind.view.WheelView;
import com.evmero.protocol.model.enums.EFunctionStatus;
import com.evmero.protocol.model.enums.ELanguage;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.basic.AlertDialog;
import com.zenvolix.bestlink.basic.ListDialog;
import com.zenvolix.bestlink.basic.TimePickerDialog;
import com.zenvolix.bestlink.module.connect.BaseService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.standin.GWatch;

/** A setting changed on a screen of the G settings menu is written to the connected watch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class GSeriesDeviceSettingsActivityTest {
    private AppTestKit kit;
    private GWatch watch;
    private GSeriesDeviceSettingsActivity activity;

    @Before
    public void setUp() throws Exception {
        kit = new AppTestKit();
        AppTestKit.bluetoothOn();
        BaseService.Companion.getLiveConnectingDeviceState().setValue(null); // a fresh process: no link yet
        kit.signIn();
        watch = GWatch.reset();
        // Linking in setUp means every test starts with the watch's settings already on the
        // screens, such as the 09:00 sedentary start the sedentary test waits for.
        GSeriesBleServiceTest.bind(kit, watch);
    }

    @After
    public void tearDown() {
        kit.stop();
    }

    @Test
    public void lowPowerModeIsWrittenToTheWatch() throws Exception {
        GSeriesLowPowerFragment screen = open(R.string.low_power_mode, GSeriesLowPowerFragment.class);
        // One tap on the toggle switches low-power mode on; the watch's field turning to 1 is the
        // only sign that the write reached it.
        screen.requireView().findViewById(R.id.functionToggle).performClick();
        AppTestKit.await("written to the watch", () -> watch.lowPower == 1);
        assertEquals(1, watch.lowPower);
    }

    @Test
    public void alarmIsAddedSwitchedOffAndDeletedOnTheWatch() throws Exception {
        GSeriesAlarm2ListFragment list = open(R.string.alarm_settings, GSeriesAlarm2ListFragment.class);
        // The app bar's right button opens an empty detail screen for a new alarm.
        list.requireView().findViewById(R.id.collapseAppBarRightButton).performClick();
        AppTestKit.await("new alarm screen", () -> fragment(activity, GSeriesAlarmClockDetailFragment.class) != null);
        View detail = fragment(activity, GSeriesAlarmClockDetailFragment.class).requireView();
        // Every day sets all seven repeat days, which the watch stores as seven ones, and the
        // alarm is saved switched on.
        detail.findViewById(R.id.everyday).performClick();
        detail.findViewById(R.id.saveSetting).performClick();
        AppTestKit.await("alarm on the watch", () -> watch.alarms2.size() == 1);
        assertEquals("1111111", watch.alarms2.get(0).getRepeatStatus());
        assertTrue(watch.alarms2.get(0).isOpen());

        // The list view comes from the list fragment found earlier; the wait below also checks
        // that the list fragment is shown again with exactly one row before that row is tapped.
        RecyclerView rows = list.requireView().findViewById(R.id.recyclerView);
        AppTestKit.await("alarm listed", () -> fragment(activity, GSeriesAlarm2ListFragment.class) != null && rows.getChildCount() == 1);
        // The row's toggle switches the alarm off without opening the detail screen; tapping the
        // row itself opens it.
        rows.getChildAt(0).findViewById(R.id.toggle).performClick();
        AppTestKit.await("alarm switched off", () -> !watch.alarms2.get(0).isOpen());

        rows.getChildAt(0).performClick();
        AppTestKit.await("alarm screen", () -> fragment(activity, GSeriesAlarmClockDetailFragment.class) != null);
        // Delete first asks for confirmation in an AlertDialog; only its confirm button removes
        // the alarm from the watch.
        fragment(activity, GSeriesAlarmClockDetailFragment.class).requireView().findViewById(R.id.delete).performClick();
        AppTestKit.await("delete confirmation", () -> fragment(activity, AlertDialog.class) != null);
        fragment(activity, AlertDialog.class).requireView().findViewById(R.id.confirm).performClick();
        AppTestKit.await("alarm deleted", () -> watch.alarms2.isEmpty());
    }

    /** Taps the screen's start row and picks hour:minute on the time picker it opens. */
    private void pickStartTime(Fragment screen, int hour, int minute) throws InterruptedException {
        screen.requireView().findViewById(R.id.startLayout).performClick();
        AppTestKit.await("time picker", () -> fragment(activity, TimePickerDialog.class) != null);
        View picker = fragment(activity, TimePickerDialog.class).requireView();
        // The two wheels sit two levels inside the picker container, hour first and minute second;
        // setCurrentItem picks by index, and the test relies on index 10 showing hour 10 and index
        // 30 minute 30, as the shown 10:30 checks.
        ViewGroup wheels = (ViewGroup) ((ViewGroup) ((ViewGroup) picker.findViewById(R.id.pickerContainer)).getChildAt(0)).getChildAt(0);
        ((WheelView) wheels.getChildAt(0)).setCurrentItem(hour);
        ((WheelView) wheels.getChildAt(1)).setCurrentItem(minute);
        picker.findViewById(R.id.confirm).performClick();
    }

    @Test
    public void sedentaryWindowIsWrittenToTheWatch() throws Exception {
        GSeriesLongSeatSettingFragment screen = open(R.string.sedentary_remind_setting, GSeriesLongSeatSettingFragment.class);
        // Picking only after the screen shows the watch's 09:00 start means the 10:30 later shown
        // and written is the user's change, not the loaded value.
        AppTestKit.await("current window", () -> "09:00".contentEquals(((TextView) screen.requireView().findViewById(R.id.startTime)).getText()));
        pickStartTime(screen, 10, 30);
        AppTestKit.await("start shown", () -> "10:30".contentEquals(((TextView) screen.requireView().findViewById(R.id.startTime)).getText()));
        screen.requireView().findViewById(R.id.saveSetting).performClick();
        AppTestKit.await("written to the watch", () -> watch.longSeat.getStartHour() == 10);
        assertEquals(30, watch.longSeat.getStartMinute());
        // The end time was never touched, so it must still be the watch's 18.
        assertEquals(18, watch.longSeat.getEndHour());
    }

    /** A start time picked for raise-wrist and left unsaved is gone when the screen is opened again: it shows the watch's. */
    @Test
    public void unsavedRaiseWristStartTimeIsNotShownAgain() throws Exception {
        GSeriesNightTurnWristSettingFragment screen = open(R.string.raise_wrist_to_turn_on, GSeriesNightTurnWristSettingFragment.class);
        AppTestKit.await("current window", () -> "08:00".contentEquals(((TextView) screen.requireView().findViewById(R.id.startTime)).getText()));
        // The feature is switched on and a start time picked, but nothing is saved before leaving.
        screen.requireView().findViewById(R.id.functionToggle).performClick();
        pickStartTime(screen, 10, 30);
        AppTestKit.await("start shown", () -> "10:30".contentEquals(((TextView) screen.requireView().findViewById(R.id.startTime)).getText()));
        activity.onBackPressed(); // leave without saving
        AppTestKit.await("settings menu", () -> fragment(activity, GSeriesNightTurnWristSettingFragment.class) == null);

        // Reopens the entry from the menu of the same running activity, which creates a new screen
        // that must read the window again.
        row(activity.findViewById(R.id.functionRecyclerView), activity.getString(R.string.raise_wrist_to_turn_on)).performClick();
        AppTestKit.await("screen again", () -> fragment(activity, GSeriesNightTurnWristSettingFragment.class) != null);
        View again = fragment(activity, GSeriesNightTurnWristSettingFragment.class).requireView();
        // The 22:00 end time appearing marks the watch's window as loaded, so the start checked
        // next is the loaded one, and the watch itself must still hold hour 8.
        AppTestKit.await("window shown", () -> "22:00".contentEquals(((TextView) again.findViewById(R.id.endTime)).getText()));
        assertEquals("08:00", ((TextView) again.findViewById(R.id.startTime)).getText().toString());
        assertEquals(8, watch.nightTurnWrist.getStartTime().getHour());
    }

    @Test
    public void watchLanguageIsWrittenToTheWatch() throws Exception {
        GSeriesLanguageSettingFragment screen = open(R.string.language_setting, GSeriesLanguageSettingFragment.class);
        AppTestKit.await("current language", () -> "English".contentEquals(((TextView) screen.requireView().findViewById(R.id.currentLanguage)).getText()));
        screen.requireView().findViewById(R.id.languageLayout).performClick();
        // The dialog must show both language rows before the first is tapped; that row sets the
        // watch to Chinese, and the screen's label follows.
        AppTestKit.await("language list", () -> fragment(activity, ListDialog.class) != null
                && ((RecyclerView) fragment(activity, ListDialog.class).requireView().findViewById(R.id.dialogRecyclerView)).getChildCount() == 2);
        ((RecyclerView) fragment(activity, ListDialog.class).requireView().findViewById(R.id.dialogRecyclerView)).getChildAt(0).performClick();
        AppTestKit.await("written to the watch", () -> watch.language == ELanguage.CHINA);
        AppTestKit.await("shown", () -> "中文".contentEquals(((TextView) screen.requireView().findViewById(R.id.currentLanguage)).getText()));
    }

    @Test
    public void messageNotificationSwitchIsWrittenToTheWatch() throws Exception {
        // The user gave the app notification access in the phone's settings.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "enabled_notification_listeners",
                "com.zenvolix.bestlink/com.zenvolix.bestlink.push.PushNotificationService");
        GSeriesSocialSettingFragment screen = open(R.string.message_notification, GSeriesSocialSettingFragment.class);
        RecyclerView rows = screen.requireView().findViewById(R.id.recyclerView);
        String wechat = screen.getString(R.string.wechat);
        AppTestKit.await("switches", () -> row(rows, wechat) != null);
        // With notification access granted, the prompt to open the system notification settings
        // stays hidden.
        assertFalse(screen.requireView().findViewById(R.id.openSystemSettingLayout).isShown());
        row(rows, wechat).findViewById(R.id.functionToggle).performClick();
        AppTestKit.await("written to the watch", () -> watch.social.getWechat() == EFunctionStatus.SUPPORT_OPEN);
        // Only the tapped switch changes; the other messaging switch, left untouched, keeps its
        // closed state on the watch.
        assertEquals(EFunctionStatus.SUPPORT_CLOSE, watch.social.getQq());
    }

    /** Opens the settings screen and taps the menu entry with this title; returns the screen it opens. */
    private <T extends Fragment> T open(int title, Class<T> type) throws Exception {
        // Each call builds a new activity and stores it in the field that the other helpers and
        // waits read, so open must run before them.
        activity = Robolectric.buildActivity(GSeriesDeviceSettingsActivity.class).setup().get();
        String text = activity.getString(title);
        // The menu row is waited for rather than read at once, and is looked up again for the
        // click instead of reusing what the wait found.
        AppTestKit.await("settings menu", () -> row(activity.findViewById(R.id.functionRecyclerView), text) != null);
        row(activity.findViewById(R.id.functionRecyclerView), text).performClick();
        AppTestKit.await(text + " screen", () -> fragment(activity, type) != null);
        return fragment(activity, type);
    }
}
