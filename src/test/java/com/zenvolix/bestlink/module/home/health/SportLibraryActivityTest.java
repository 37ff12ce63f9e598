/*
 * Loads three sports of 8, 25 and 45 minutes into the test server and waits for all three rows. It
 * then opens the filter dialog from the app bar's right button, picks the chip the test marks as
 * 20-30 minutes and closes the dialog. Only the 25-minute Brisk walk may remain. Screens.dialog
 * finds the filter by searching the fragment managers for a dialog fragment that is showing.
 */
package com.zenvolix.bestlink.module.home.health;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.module.home.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The sport library lists the server's sports and narrows them with the duration filter. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class SportLibraryActivityTest {
    private AppTestKit app;

    @Before
    public void setUp() throws Exception {
        app = new AppTestKit();
        app.signIn();
        // Only the sportTime of 25 lies within 20-30, so exactly one row should remain.
        app.server.load("sports", "[{\"sportName\":\"Stretching\",\"sportIntensity\":\"LOW_GRADE\",\"sportTime\":8},"
                + "{\"sportName\":\"Brisk walk\",\"sportIntensity\":\"MED_GRADE\",\"sportTime\":25},"
                + "{\"sportName\":\"Cycling\",\"sportIntensity\":\"HIGH_GRADE\",\"sportTime\":45}]");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void durationFilterNarrowsTheList() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SportLibraryActivity.class).putExtra("arg1", app.user.getUid());
        SportLibraryActivity activity = Robolectric.buildActivity(SportLibraryActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.libraryList);
        // Counting children works because the tall screen qualifier lets all three rows be laid
        // out at once.
        AppTestKit.await("all sports", () -> list.getChildCount() == 3);

        activity.findViewById(R.id.collapseAppBarRightButton).performClick();
        AppTestKit.await("filter", () -> Screens.dialog(activity) != null);
        View filter = Screens.dialog(activity).requireView();
        filter.findViewById(R.id.chip_c).performClick(); // 20-30 minutes
        filter.findViewById(R.id.closeDialog).performClick();
        // Both the count and the name are checked, so a list that kept a single wrong sport still
        // fails.
        AppTestKit.await("filtered", () -> list.getChildCount() == 1 && Screens.row(list, "Brisk walk") != null);
        assertEquals(1, list.getChildCount());
    }
}
