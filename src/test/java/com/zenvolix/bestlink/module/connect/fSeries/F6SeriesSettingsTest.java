/*
 * Checks two F6 settings screens opened from the F settings hub. Moving the temperature ruler must
 * save the value shown to the user's server config. Ticking individual days must replace every day
 * in the SEDENTARY command sent for the watch's IMEI. setUp binds a watch with product bestlink-f
 * and model bestlink-f6 and opens the hub. Each test then goes through WatchScreens to reach its
 * screen.
 */
package com.zenvolix.bestlink.module.connect.fSeries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.view.RulerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** F6 settings reached from the F6 watch's settings hub: the health monitor limits and the sedentary reminder days. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class F6SeriesSettingsTest {
    private static final String IMEI = "860000000000066";
    private AppTestKit kit;
    private FSeriesDeviceSettingsActivity hub;

    @Before
    public void setUp() throws Exception {
        kit = new AppTestKit();
        kit.signIn();
        // Binds this IMEI with product "bestlink-f" and model "bestlink-f6". The model differs
        // from the plain F tests, which pass "bestlink-f" twice.
        WatchScreens.bindWatch(kit, IMEI, "bestlink-f", "bestlink-f6");
        hub = Robolectric.buildActivity(FSeriesDeviceSettingsActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        kit.stop();
    }

    @Test
    public void healthMonitorSendsTheTemperatureLimitAsShown() throws Exception {
        WatchScreens.openMenu(hub, R.string.health_monitor);
        View screen = WatchScreens.screen(hub, F6SeriesHealthMonitorFragment.class).requireView();
        RulerView ruler = screen.findViewById(R.id.tempHighValueRulerView);
        // Each 0.1 step is taken as 8 dp of drag, and multiplying by density turns that into
        // pixels: 4 × 8 = 32 dp for 37.2 to 37.6.
        dragLeft(ruler, 4 * 8 * ruler.getResources().getDisplayMetrics().density); // four 0.1 steps up from 37.2
        String shown = ((TextView) screen.findViewById(R.id.tempHighAlertValue)).getText().toString();
        assertEquals("37.6", shown);
        screen.findViewById(R.id.saveSetting).performClick();
        // Polls the server until the stored limit leaves its starting 37.2. The next assertion,
        // with a delta of 0, then requires exactly 37.6.
        AppTestKit.await("limit saved", () -> twMax() != 37.2);
        assertEquals(37.6, twMax(), 0);
    }

    @Test
    public void tickedDaysReplaceEveryDayInTheSedentaryReminder() throws Exception {
        WatchScreens.openMenu(hub, R.string.sedentary_remind_setting);
        View screen = WatchScreens.screen(hub, FSeriesSedentarySettingFragment.class).requireView();
        RadioButton everyDay = screen.findViewById(R.id.everyDay);
        // A watch with no sedentary reminder defaults to every day.
        assertTrue(everyDay.isChecked()); // the watch has no reminder yet: every day is the default
        ViewGroup days = screen.findViewById(R.id.checkBoxLayout);
        // Child 1 is Monday and child 3 is Wednesday. In the sent day string "0101000", positions
        // 1 and 3 are therefore set.
        days.getChildAt(1).performClick(); // Monday
        days.getChildAt(3).performClick(); // Wednesday
        assertFalse(everyDay.isChecked());
        screen.findViewById(R.id.saveSetting).performClick();
        AppTestKit.await("reminder sent", () -> WatchScreens.lastCommand(kit, IMEI, "SEDENTARY") != null);
        // After the days come the 30-minute interval and the two default windows, 08:00-12:00 and
        // 14:00-20:00.
        assertEquals(Arrays.asList("0101000", "30", "08:00-12:00", "14:00-20:00"), WatchScreens.lastCommand(kit, IMEI, "SEDENTARY"));
    }

    /** A slow finger drag to the left over the ruler (the scale follows, so the value rises). */
    private static void dragLeft(View ruler, float pixels) {
        // All three events share down time t. Moves at +800 ms and +1600 ms spread the drag out,
        // so it stays slow.
        long t = SystemClock.uptimeMillis();
        // The drag starts 300 px in, so it stays on the ruler.
        float x = 300, y = 10;
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_MOVE, x - pixels, y, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + 1600, MotionEvent.ACTION_UP, x - pixels, y, 0));
    }

    /** The upper temperature limit the server holds for the user. */
    private double twMax() {
        try {
            // Called inside await lambdas, where checked exceptions cannot be thrown, so any
            // failure is rethrown unchecked.
            return kit.call("GET", "/user/config/query?uid=" + kit.user.getUid(), null).getAsJsonObject("data").get("twMax").getAsDouble();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
