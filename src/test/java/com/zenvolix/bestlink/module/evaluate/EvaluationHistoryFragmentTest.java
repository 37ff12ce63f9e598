/*
 * Checks the evaluation history. It opens the evaluation list, presses its right app-bar button,
 * and then polls the fragment manager until the history fragment's list can be found. Because the
 * list is never laid out on its own, the test measures and lays it out by hand before counting its
 * rows. Only questionnaires with a result for the user should appear.
 */
package com.zenvolix.bestlink.module.evaluate;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The evaluation history, opened from the evaluations list, lists the questionnaires the user answered. */
@RunWith(RobolectricTestRunner.class)
public class EvaluationHistoryFragmentTest {
    /**
     * A new signed-in kit for each test.
     */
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
    public void historyListsAnsweredQuestionnairesWhenOpened() throws Exception {
        // Two questionnaires, but only pid 3 has a result below, so the history should list one
        // row.
        app.server.load("questionnaires", "[{\"pid\":3,\"title\":\"Blood sugar risk\"},{\"pid\":4,\"title\":\"Weight check\"}]");
        app.server.load("questionnaireResults", "[{\"uid\":\"" + app.user.getUid() + "\",\"questionnairePid\":3,\"score\":80,"
                + "\"createTime\":\"2024-03-07 10:00:00\"}]");
        FragmentActivity activity = Robolectric.buildActivity(EvaluationActivity.class).setup().get();
        // The app-bar button exists only once the evaluation screen is built.
        AppTestKit.await("evaluations list", () -> activity.findViewById(R.id.collapseAppBarRightButton) != null);
        activity.findViewById(R.id.collapseAppBarRightButton).performClick();

        // A one-element array lets the polling lambda hand the found list back out.
        RecyclerView[] rows = {null};
        AppTestKit.await("history row", () -> {
            // The history fragment is added asynchronously after the click, so each poll searches
            // the fragment manager again.
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (f instanceof EvaluationHistoryFragment && f.getView() != null) rows[0] = f.requireView().findViewById(R.id.evaluationList);
            if (rows[0] == null) return false;
            // The list is measured and laid out at 1080×1920 by hand; without a layout pass the
            // RecyclerView creates no child views and its count stays 0.
            rows[0].measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            rows[0].layout(0, 0, 1080, 1920);
            return rows[0].getChildCount() > 0;
        });
        RecyclerView list = rows[0];
        // Exactly one row, because pid 4 has no result.
        assertEquals(1, list.getChildCount());
        assertEquals("Blood sugar risk", ((TextView) list.getChildAt(0).findViewById(R.id.evaluationTitle)).getText().toString());
    }
}
