/*
 * Opens the card editor for the signed-in user, waits for seven cards in the shown list, moves
 * Sleep to the hidden list with its add-or-delete button, and leaves through the app bar's back
 * button. The test then asks the server for the visible cards and expects six, none named Sleep.
 * So the save has to happen on leaving and reach the server by the time the activity is finishing.
 */
package com.zenvolix.bestlink.module.home.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.module.home.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The data-tab card editor: a card taken off the shown list is saved to the server as hidden when the editor closes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class ModuleCombinationActivityTest {
    private AppTestKit app;

    @Before
    public void setUp() throws Exception {
        app = new AppTestKit();
        app.signIn();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void hiddenCardIsSavedToTheServer() throws Exception {
        ModuleCombinationActivity activity = Robolectric.buildActivity(ModuleCombinationActivity.class).setup().get();
        RecyclerView shown = activity.findViewById(R.id.shownRecyclerView);
        RecyclerView hidden = activity.findViewById(R.id.hiddenRecyclerView);
        // The later check for six visible cards depends on starting from seven.
        AppTestKit.await("seven cards shown", () -> shown.getChildCount() == 7);
        Screens.row(shown, "Sleep").findViewById(R.id.addOrDel).performClick();
        AppTestKit.await("moved to hidden", () -> shown.getChildCount() == 6 && Screens.row(hidden, "Sleep") != null);

        activity.findViewById(R.id.appBarLeftButton).performClick();
        // isFinishing turning true is taken as the end of the save; the server is read only after
        // that.
        AppTestKit.await("saved and closed", activity::isFinishing);
        JsonArray visible = app.call("GET", "/user/home/getHealthCards?fetchHealth=false&visible=1&familyUserId=" + app.user.getUid(), null)
                .getAsJsonArray("data");
        assertEquals(6, visible.size());
        // Sleep is matched with its quotes, so a longer name that contains the word does not
        // count.
        assertFalse(visible.toString(), visible.toString().contains("\"Sleep\""));
    }
}
