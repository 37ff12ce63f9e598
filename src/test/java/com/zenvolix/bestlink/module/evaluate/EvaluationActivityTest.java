/*
 * Checks the evaluation list. Two questionnaires and one result for the user are loaded into the
 * test server. The list must show a description for each row: its question count plus either a
 * "not evaluated" label or the date of the last evaluation. Clicking the row that has a result
 * must start WebActivity with that questionnaire's page.
 */
package com.zenvolix.bestlink.module.evaluate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.module.h5.WebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/** The evaluation list shows the published questionnaires with the member's last date; a row opens its questionnaire. */
@RunWith(RobolectricTestRunner.class)
public class EvaluationActivityTest {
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
    public void rowOpensItsQuestionnaire() throws Exception {
        // pid 3 has 12 questions and no result; pid 5 has a single question, which also checks the
        // singular "question" wording.
        app.server.load("questionnaires", "[{\"pid\":3,\"title\":\"Blood sugar risk\",\"explains\":\"Diabetes risk in 5 minutes\",\"questionNum\":12},"
                + "{\"pid\":5,\"title\":\"Blood pressure risk\",\"explains\":\"Hypertension risk\",\"questionNum\":1}]");
        // One result, loaded as a single object rather than an array, for this user and pid 5
        // only.
        app.server.load("questionnaireResults", "{\"uid\":\"" + app.user.getUid() + "\",\"questionnairePid\":5,\"score\":80,"
                + "\"createTime\":\"2024-03-05 10:00:00\"}");

        EvaluationActivity activity = Robolectric.buildActivity(EvaluationActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.evaluationList);
        // The rows appear only after the server data arrives.
        AppTestKit.await("questionnaires", () -> list.getChildCount() == 2);
        View sugar = list.getChildAt(0), pressure = list.getChildAt(1);
        assertEquals("Blood sugar risk", text(sugar, R.id.evaluationTitle));
        // A questionnaire without a result for this user gets the not-evaluated label after the
        // count.
        assertEquals("12 questions | " + activity.getString(R.string.not_evaluate_yet), text(sugar, R.id.evaluationDesc));
        // The last evaluation date is the month and day of the result's createTime, shown as
        // MM/dd.
        assertEquals("1 question | " + activity.getString(R.string.recently_evaluate_time) + " : 03/05", text(pressure, R.id.evaluationDesc));

        // The click only queues the start intent, which the shadow then returns.
        pressure.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), opened.getComponent().getClassName());
        // arg1 carries the questionnaire page URL, ending in pid=5 for the clicked row.
        assertEquals("https://h5.example/#/pages/questionnaire/questionnaire?pid=5", opened.getStringExtra("arg1"));
    }

    /**
     * Reads a TextView's text inside one row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
