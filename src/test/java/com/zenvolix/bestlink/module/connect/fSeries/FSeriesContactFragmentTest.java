/*
 * Checks that the F watch's contact list sends the on-screen contacts as one PHL command when Save
 * is tapped. The police, fire and ambulance entries are already listed. Two contacts are added;
 * one has its number edited and the other is deleted. The sent command must list the edited
 * contact and then the three emergency entries as number and name pairs. Each dialog step goes
 * through WatchScreens helpers on the settings hub.
 */
package com.zenvolix.bestlink.module.connect.fSeries;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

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

/** The F watch's contact list (phl): contacts added, edited and deleted on screen reach the watch on Save. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class FSeriesContactFragmentTest {
    private static final String IMEI = "860000000000132";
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
    public void addedEditedAndDeletedContactsReachTheWatch() throws Exception {
        FSeriesDeviceSettingsActivity hub = Robolectric.buildActivity(FSeriesDeviceSettingsActivity.class).setup().get();
        WatchScreens.openMenu(hub, R.string.address_book);
        View screen = WatchScreens.screen(hub, FSeriesContactFragment.class).requireView();
        RecyclerView list = screen.findViewById(R.id.contactList);
        // Waits for the preset emergency entries, so contacts are added to a loaded list.
        AppTestKit.await("emergency numbers listed", () -> AppTestKit.row(list, hub.getString(R.string.police)) != null);

        // The collapsing app bar's right button opens the new-contact entry, and confirmContact
        // fills in and confirms its name and number.
        screen.findViewById(R.id.collapseAppBarRightButton).performClick();
        WatchScreens.confirmContact(hub, "Anna", "13800000001");
        screen.findViewById(R.id.collapseAppBarRightButton).performClick();
        WatchScreens.confirmContact(hub, "Bob", "13800000002");
        AppTestKit.await("both listed", () -> AppTestKit.row(list, "Bob") != null);

        // Anna's number goes from 13800000001 to 13800000009 through the row's more menu.
        AppTestKit.row(list, "Anna").findViewById(R.id.moreAction).performClick();
        WatchScreens.pickInDialog(hub, hub.getString(R.string.edit));
        WatchScreens.confirmContact(hub, "Anna", "13800000009");
        AppTestKit.row(list, "Bob").findViewById(R.id.moreAction).performClick();
        WatchScreens.pickInDialog(hub, hub.getString(R.string.delete));
        // Deleting asks for confirmation in a dialog found by its message text.
        WatchScreens.clickInDialog(hub, hub.getString(R.string.sure_to_delete_contact), R.id.confirm);
        AppTestKit.await("Bob gone", () -> AppTestKit.row(list, "Bob") == null);

        screen.findViewById(R.id.saveSetting).performClick();
        AppTestKit.await("contacts sent", () -> WatchScreens.lastCommand(kit, IMEI, "PHL") != null);
        // Each contact is sent as its number followed by its name passed through unicode. Anna
        // comes first, with the edited number and Bob absent, followed by police, fire and
        // ambulance.
        assertEquals(Arrays.asList("13800000009", WatchScreens.unicode("Anna"),
                        hub.getString(R.string.police_number), WatchScreens.unicode(hub.getString(R.string.police)),
                        hub.getString(R.string.fire_number), WatchScreens.unicode(hub.getString(R.string.fire)),
                        hub.getString(R.string.ambulance_number), WatchScreens.unicode(hub.getString(R.string.ambulance))),
                WatchScreens.lastCommand(kit, IMEI, "PHL"));
    }
}
