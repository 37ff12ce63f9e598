/*
 * A Robolectric test of the CVD flow against the kit's server. With no readings the intro stays
 * open and starts nothing. After a high blood-pressure reading is uploaded, a new intro finishes
 * and opens the result screen. That screen lists one risk factor and shows a heart age and a year
 * figure that add up to 80. Turning the factor's switch off makes the server recalculate, lowering
 * the heart age by 3 and raising the year figure by 3.
 */
package com.zenvolix.bestlink.module.cvd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** CVD: without a calculation the intro stays; once the server can calculate, the intro leads to the result and its factors. */
@RunWith(RobolectricTestRunner.class)
public class CVDIntroActivityTest {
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
    public void introLeadsToTheServersCalculation() throws Exception {
        CVDIntroActivity before = Robolectric.buildActivity(CVDIntroActivity.class).setup().get();
        AppTestKit.await("intro shown", () -> before.findViewById(R.id.toEvaluation).isShown());
        // Without readings the intro neither finishes nor starts another activity.
        assertFalse(before.isFinishing());
        assertNull(shadowOf(before).getNextStartedActivity());

        // A high systolic reading: the server's estimate counts blood pressure as a risk factor.
        app.call("POST", "/measure/upload", "{\"value1\":150,\"value2\":95,\"measureItemType\":\"bp\",\"measureMode\":2,\"uid\":\"" + app.user.getUid() + "\"}");
        // A new intro instance is needed so that it queries the calculation the upload made
        // possible.
        CVDIntroActivity intro = Robolectric.buildActivity(CVDIntroActivity.class).setup().get();
        AppTestKit.await("intro closes", intro::isFinishing);
        Intent opened = shadowOf(intro).getNextStartedActivity();
        assertEquals(CVDResultActivity.class.getName(), opened.getComponent().getClassName());

        CVDResultActivity result = Robolectric.buildActivity(CVDResultActivity.class, opened).setup().get();
        RecyclerView factors = result.findViewById(R.id.factorList);
        // Only blood pressure counts as a risk, so exactly one factor row is expected.
        AppTestKit.await("result", () -> factors.getChildCount() == 1);
        View bp = factors.getChildAt(0);
        assertEquals(result.getString(R.string.control_bp), ((TextView) bp.findViewById(R.id.riskTitle)).getText().toString());
        int heartAge = Integer.parseInt(text(result, R.id.heartAge));
        // The two figures must add up to 80; for example, heart age 55 means 25 years.
        assertEquals(80 - heartAge, Integer.parseInt(text(result, R.id.noCvdComingYear)));
        // The suggestion text must begin with 1 while one factor is listed.
        assertTrue(text(result, R.id.evaluateSuggestion).startsWith("1 "));

        // Taking blood pressure in hand: the server recalculates without that factor.
        bp.findViewById(R.id.riskFactorSwitch).performClick();
        AppTestKit.await("recalculated", () -> {
            // Each poll advances the main looper by two seconds so the figures' animation reaches
            // its final value.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the figures' animation
            return Integer.parseInt(text(result, R.id.heartAge)) == heartAge - 3;
        });
        // Continuing the example, heart age 55 becomes 52 and 25 years become 28.
        assertEquals(80 - heartAge + 3, Integer.parseInt(text(result, R.id.noCvdComingYear)));
    }

    /**
     * Reads the text of a TextView by its id; the view must exist and be a TextView.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
