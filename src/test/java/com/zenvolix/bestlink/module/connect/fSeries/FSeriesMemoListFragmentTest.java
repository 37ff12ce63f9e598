/*
 * Takes one memo through its whole life on the F watch's memo screens. It is created with an
 * every-day repeat at 08:00, switched on from the list, and then deleted from its detail screen.
 * After each step the test waits for the list to change, then checks through memos what the server
 * stores for the user. The list view found at the start is read again after each step.
 */
package com.zenvolix.bestlink.module.connect.fSeries;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.contrarywind.view.WheelView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The F watch's event memos: one is created for every day, switched on and deleted, on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class FSeriesMemoListFragmentTest {
    private static final String IMEI = "860000000000165", TEXT = "Take pills";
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
    public void memoIsCreatedSwitchedOnAndDeleted() throws Exception {
        FSeriesDeviceSettingsActivity hub = Robolectric.buildActivity(FSeriesDeviceSettingsActivity.class).setup().get();
        WatchScreens.openMenu(hub, R.string.event_memo);
        View screen = WatchScreens.screen(hub, FSeriesMemoListFragment.class).requireView();
        RecyclerView list = screen.findViewById(R.id.memoList);
        screen.findViewById(R.id.addNewMemo).performClick();

        View detail = WatchScreens.screen(hub, FSeriesMemoDetailFragment.class).requireView();
        ((TextView) detail.findViewById(R.id.memoContent)).setText(TEXT);
        detail.findViewById(R.id.repeatSetting).performClick();
        // Repeat opens a list dialog; the every-day entry is picked there before the time wheels
        // are set.
        WatchScreens.pickInDialog(hub, hub.getString(R.string.everyday));
        ((WheelView) detail.findViewById(R.id.hourPicker)).setCurrentItem(8);
        ((WheelView) detail.findViewById(R.id.minutePicker)).setCurrentItem(0);
        // With hour item 8 and minute item 0, the saved cron is "0 0 8 * * ?": second 0, minute 0,
        // hour 8, any day of month and month, and no fixed weekday.
        detail.findViewById(R.id.saveSetting).performClick();
        AppTestKit.await("memo listed", () -> AppTestKit.row(list, TEXT) != null);
        JsonObject memo = memos().get(0).getAsJsonObject();
        assertEquals("0 0 8 * * ?", memo.get("cron").getAsString());
        assertEquals(IMEI, memo.get("imei").getAsString());

        // The toggle inside the row switches the memo on; the server must then report state 1.
        AppTestKit.row(list, TEXT).findViewById(R.id.toggle).performClick();
        AppTestKit.await("memo on", () -> memos().get(0).getAsJsonObject().get("state").getAsInt() == 1);

        // contentLayout, not the toggle, opens the memo's detail screen again.
        AppTestKit.row(list, TEXT).findViewById(R.id.contentLayout).performClick();
        View opened = WatchScreens.screen(hub, FSeriesMemoDetailFragment.class).requireView();
        // The app bar's right button deletes the memo, and it asks for confirmation first.
        opened.findViewById(R.id.appBarRightButton).performClick();
        WatchScreens.clickInDialog(hub, hub.getString(R.string.confirm_delete_memo), R.id.confirm);
        AppTestKit.await("memo gone", () -> AppTestKit.row(list, TEXT) == null);
        assertEquals(0, memos().size());
    }

    /** The memos the server holds for the user. */
    private JsonArray memos() {
        try {
            // Failures are rethrown unchecked so memos can be called inside await conditions.
            return kit.call("GET", "/memoria/book/user?uid=" + kit.user.getUid(), null).getAsJsonArray("data");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
