/*
 * Drives the health-file activity for the signed-in user: it opens the past-illness page from the
 * document-type list, picks one illness from a catalogue loaded into the test server, commits, and
 * checks both the server's stored history and the page when it is opened again. The open helper
 * serves both visits and returns the illness page's root view once the catalogue chips are shown.
 * The tall screen qualifier lets every list row be laid out as a child, which Screens.row and
 * Screens.text need to find it.
 */
package com.zenvolix.bestlink.module.home.health;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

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

/** The health file: a past illness picked from the catalogue is saved to the server and shown again on the next visit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class HealthDocumentActivityTest {
    private AppTestKit app;

    @Before
    public void setUp() throws Exception {
        app = new AppTestKit();
        app.signIn();
        // Two catalogue entries: Hypertension is the one picked, and Diabetes only serves as the
        // sign that the catalogue has loaded.
        app.server.load("diseases", "[{\"name\":\"Hypertension\"},{\"name\":\"Diabetes\"}]");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Waits for the type-list row titled with the past-medical-history string, clicks it, then
     * waits until the illness fragment exists and its catalogue chips include Diabetes. The
     * fragment is looked up again on each poll because it only exists after the click.
     */
    private static View open(HealthDocumentActivity activity) throws InterruptedException {
        RecyclerView types = AppTestKit.fragment(activity, HealthDocumentFragment.class).requireView().findViewById(R.id.healthDocumentList);
        String title = activity.getString(R.string.past_medical_history);
        AppTestKit.await("document types", () -> Screens.row(types, title) != null);
        Screens.row(types, title).performClick();
        AppTestKit.await("past illnesses", () -> AppTestKit.fragment(activity, PastMedicalHisFragment.class) != null
                && Screens.text(AppTestKit.fragment(activity, PastMedicalHisFragment.class).requireView().findViewById(R.id.medicalChips), "Diabetes") != null);
        return AppTestKit.fragment(activity, PastMedicalHisFragment.class).requireView();
    }

    @Test
    public void pastIllnessIsSavedAndShownAgain() throws Exception {
        String uid = app.user.getUid();
        // The user id goes in the arg1 extra, and the same id is the familyUserId used to read the
        // history back from the server.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HealthDocumentActivity.class).putExtra("arg1", uid);
        HealthDocumentActivity activity = Robolectric.buildActivity(HealthDocumentActivity.class, intent).setup().get();
        AppTestKit.await("document menu", () -> AppTestKit.fragment(activity, HealthDocumentFragment.class) != null);

        View page = open(activity);
        Screens.text(page.findViewById(R.id.medicalChips), "Hypertension").performClick();
        ViewGroup selected = page.findViewById(R.id.selectedChips);
        AppTestKit.await("picked", () -> Screens.text(selected, "Hypertension") != null);
        page.findViewById(R.id.commit).performClick();
        // The page closing is the sign that the commit finished; only after that is the server
        // read.
        AppTestKit.await("saved, page closed", () -> AppTestKit.fragment(activity, PastMedicalHisFragment.class) == null);
        // Reads the stored history straight from the server, so this check does not depend on what
        // the app shows.
        String saved = app.call("GET", "/health/archives/disease/history?type=0&familyUserId=" + uid, null).get("data").toString();
        assertTrue(saved, saved.contains("Hypertension"));

        // Opening again goes through the type list once more, so the selected chips must come from
        // a fresh load.
        View again = open(activity);
        AppTestKit.await("shown again", () -> Screens.text(again.findViewById(R.id.selectedChips), "Hypertension") != null);
        assertNotNull(Screens.text(again.findViewById(R.id.selectedChips), "Hypertension"));
    }
}
