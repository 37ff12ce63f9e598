package com.zenvolix.bestlink.module.connect.fSeries;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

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

/** The F watch's SOS numbers: the watch's number is shown, and the numbers entered reach the watch on Save. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class FSeriesSOSFragmentTest {
    private static final String IMEI = "860000000000140";
    private AppTestKit kit;

    @Before
    public void setUp() throws Exception {
        kit = new AppTestKit();
        kit.signIn();
        WatchScreens.bindWatch(kit, IMEI, "bestlink-f", "bestlink-f");
        // The watch already holds a contact and one SOS number, as an earlier save left them.
        command("PHL", "\"13800000001\",\"" + WatchScreens.unicode("Anna") + "\"");
        command("SOS", "\"13800000001\"");
    }

    @After
    public void tearDown() {
        kit.stop();
    }

    @Test
    public void enteredNumbersReachTheWatch() throws Exception {
        FSeriesDeviceSettingsActivity hub = Robolectric.buildActivity(FSeriesDeviceSettingsActivity.class).setup().get();
        WatchScreens.openMenu(hub, R.string.sos_help);
        View screen = WatchScreens.screen(hub, FSeriesSOSFragment.class).requireView();
        assertEquals("13800000001", ((TextView) screen.findViewById(R.id.firstPhoneNum)).getText().toString());
        ((TextView) screen.findViewById(R.id.secondPhoneNum)).setText("13800000002");
        screen.findViewById(R.id.saveSetting).performClick();
        AppTestKit.await("numbers sent", () -> WatchScreens.count(kit, IMEI, "SOS") == 2);
        assertEquals(Arrays.asList("13800000001", "13800000002"), WatchScreens.lastCommand(kit, IMEI, "SOS"));
    }

    @Test
    public void typedDigitsSuggestTheContactUnderItsName() throws Exception {
        FSeriesDeviceSettingsActivity hub = Robolectric.buildActivity(FSeriesDeviceSettingsActivity.class).setup().get();
        WatchScreens.openMenu(hub, R.string.sos_help);
        AutoCompleteTextView second = WatchScreens.screen(hub, FSeriesSOSFragment.class).requireView().findViewById(R.id.secondPhoneNum);
        second.setText("1380");
        // Robolectric reports the app's window as not visible, so the field cannot open its dropdown itself: it is opened here
        second.showDropDown();
        AppTestKit.await("suggestion shown", () -> suggestion() != null);
        assertEquals("Anna", ((TextView) suggestion().findViewById(R.id.sosContactName)).getText().toString());
        assertEquals("13800000001", ((TextView) suggestion().findViewById(R.id.sosContactPhone)).getText().toString());
    }

    /** The first row of the shown suggestion dropdown (a window of its own), or null. */
    private static View suggestion() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View label = windows.getRootView(name).findViewById(R.id.sosContactName);
            if (label != null) return (View) label.getParent();
        }
        return null;
    }

    private void command(String cmd, String params) throws Exception {
        kit.call("POST", "/device/send/command", "{\"cmd\":\"" + cmd + "\",\"factory\":\"IC\",\"imei\":\"" + IMEI + "\",\"params\":[" + params + "]}");
    }
}
