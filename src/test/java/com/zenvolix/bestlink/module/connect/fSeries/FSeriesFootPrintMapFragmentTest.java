/*
 * Checks that the F footprint screen shows one day's position reports at a time and moves between
 * days. The test posts three reports to the test server: one at 00:01 yesterday, and two today at
 * 00:01 and 00:02. It then opens the footprint screen from the settings hub. For each day it waits
 * for the summary text, then checks the date label, the number of map markers and a row naming one
 * of that day's streets. It also checks that the locate button shows only for today.
 */
package com.zenvolix.bestlink.module.connect.fSeries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** The F watch's footprint map shows the positions the watch reported on the chosen day. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class FSeriesFootPrintMapFragmentTest {
    private static final String IMEI = "860000000000124";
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
    public void showsTheReportedPlacesOfTodayAndThePreviousDay() throws Exception {
        // Pinning the time to 00:01 keeps today's two reports, one minute apart, inside today, and
        // puts the clone exactly one day earlier, whatever hour the test runs.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 1);
        Calendar yesterday = (Calendar) today.clone();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        report(22.80, 113.75, "Dongguan", "Station Rd", yesterday.getTimeInMillis());
        report(22.54, 114.05, "Shenzhen", "Home St", today.getTimeInMillis());
        report(22.56, 114.07, "Shenzhen", "Park Ave", today.getTimeInMillis() + 60_000);

        FSeriesDeviceSettingsActivity hub = Robolectric.buildActivity(FSeriesDeviceSettingsActivity.class).setup().get();
        WatchScreens.openMenu(hub, R.string.check_foot_print);
        View screen = WatchScreens.screen(hub, FSeriesFootPrintMapFragment.class).requireView();
        AMap map = ((MapView) screen.findViewById(R.id.mapView)).getMap();
        TextView summary = screen.findViewById(R.id.footPrintHis);
        TextView date = screen.findViewById(R.id.selectedDate);
        // The expected summary is foot_print_history formatted with 1 and 2, and waiting for that
        // exact text shows that today's two reports have arrived before anything else is checked.
        String twoToday = hub.getString(R.string.foot_print_history, 1, 2);
        AppTestKit.await("today's footprints", () -> twoToday.contentEquals(summary.getText()));
        assertEquals(day(today), date.getText().toString());
        // One marker per report of the shown day: two today, one yesterday after Previous is
        // pressed.
        assertEquals(2, map.getMapScreenMarkers().size());
        assertNotNull(AppTestKit.row(screen.findViewById(R.id.recyclerView), "Park Ave"));

        screen.findViewById(R.id.previousDate).performClick();
        String oneYesterday = hub.getString(R.string.foot_print_history, 1, 1);
        AppTestKit.await("yesterday's footprints", () -> oneYesterday.contentEquals(summary.getText()));
        assertEquals(day(yesterday), date.getText().toString());
        assertEquals(1, map.getMapScreenMarkers().size());
        assertNotNull(AppTestKit.row(screen.findViewById(R.id.recyclerView), "Station Rd"));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.locateNow).getVisibility()); // no locating a past day

        // Next returns to today; the summary is awaited again before the label and the locate
        // button are checked.
        screen.findViewById(R.id.nextDate).performClick();
        AppTestKit.await("today again", () -> twoToday.contentEquals(summary.getText()));
        assertEquals(day(today), date.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.locateNow).getVisibility());
    }

    /** A position report of the watch at the given time. */
    private void report(double lat, double lon, String city, String street, long time) {
        // The report JSON is built by hand; recordTime is in epoch milliseconds, the unit
        // Calendar.getTimeInMillis gives.
        kit.server.deviceReport(IMEI, "{\"lat\":" + lat + ",\"lon\":" + lon + ",\"city\":\"" + city + "\",\"street\":\"" + street
                + "\",\"recordTime\":" + time + "}");
    }

    private static String day(Calendar c) {
        // yyyy-MM-dd with Locale.US gives the text the selectedDate label is compared with,
        // whatever the default locale of the run.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }
}
