/*
 * Checks that the K-series contact screen lists the contacts the watch already holds and, on Save,
 * sends them back in groups of five. setUp binds the watch and posts one PHL command to the fake
 * server as an earlier save; the test adds a sixth contact, saves, and reads back the commands the
 * server kept.
 */
package com.zenvolix.bestlink.module.connect.kSeries;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.module.connect.fSeries.WatchScreens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The K watch's contact list: the watch's contacts are listed, and on Save they go to the watch in groups of five. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class KSeriesContactFragmentTest {
    private static final String IMEI = "860000000000173";
    private AppTestKit kit;
    private final List<String> five = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        kit = new AppTestKit();
        kit.signIn();
        WatchScreens.bindWatch(kit, IMEI, "k9l", "k9l");
        // The watch already holds five contacts, as an earlier save left them.
        for (String name : new String[]{"Ann", "Ben", "Cat", "Dan", "Eve"}) {
            // Each contact adds a number and then its name in WatchScreens.unicode form, so five
            // is a flat list of ten entries; five.size() / 2 counts contacts so far, giving
            // numbers 13900000010 up to 13900000014.
            five.add("139000000" + (10 + five.size() / 2));
            five.add(WatchScreens.unicode(name));
        }
        StringBuilder params = new StringBuilder();
        // Joins the entries as quoted strings with a comma between them and none before the first,
        // forming the JSON params array.
        for (String p : five) params.append(params.length() == 0 ? "" : ",").append('"').append(p).append('"');
        kit.call("POST", "/device/send/command", "{\"cmd\":\"PHL\",\"factory\":\"K9L\",\"imei\":\"" + IMEI + "\",\"params\":[" + params + "]}");
    }

    @After
    public void tearDown() {
        kit.stop();
    }

    @Test
    public void sixthContactGoesInTheSecondGroup() throws Exception {
        KSeriesDeviceSettingsActivity hub = Robolectric.buildActivity(KSeriesDeviceSettingsActivity.class).setup().get();
        WatchScreens.openMenu(hub, R.string.address_book);
        View screen = WatchScreens.screen(hub, KSeriesContactFragment.class).requireView();
        RecyclerView list = screen.findViewById(R.id.contactList);
        AppTestKit.await("watch contacts listed", () -> AppTestKit.row(list, "Eve") != null);

        screen.findViewById(R.id.collapseAppBarRightButton).performClick();
        WatchScreens.confirmContact(hub, "Fay", "13900000099");
        AppTestKit.await("Fay listed", () -> AppTestKit.row(list, "Fay") != null);
        screen.findViewById(R.id.saveSetting).performClick();
        AppTestKit.await("second group sent", () -> WatchScreens.lastCommand(kit, IMEI, "PHL2") != null);
        // Two PHL commands are counted, the one posted in setUp and the one this save sent; that
        // last PHL still carries the first five contacts unchanged, while PHL2 carries only the
        // sixth.
        assertEquals(2, WatchScreens.count(kit, IMEI, "PHL")); // the earlier save and this one
        assertEquals(five, WatchScreens.lastCommand(kit, IMEI, "PHL"));
        assertEquals(Arrays.asList("13900000099", WatchScreens.unicode("Fay")), WatchScreens.lastCommand(kit, IMEI, "PHL2"));
    }
}
