/*
 * Drives the manual blood-sugar form: it sets the ruler and the meal-period group, then presses
 * commit. It waits for the activity to finish with RESULT_OK, then reads the user's records back
 * from the server to check what was stored.
 */
package com.zenvolix.bestlink.module.data.bs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.RadioGroup;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.view.RulerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Manual blood-sugar entry: the value on the ruler and the chosen meal period are uploaded for the signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class InputBloodSugarActivityTest {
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
    public void committedReadingAndPeriodReachTheServer() throws Exception {
        Activity activity = Robolectric.buildActivity(InputBloodSugarActivity.class).setup().get();
        ((RulerView) activity.findViewById(R.id.rulerView)).setCurrentValue(7.8f);
        ((RadioGroup) activity.findViewById(R.id.timePeriodGroup)).check(R.id.postprandial);
        activity.findViewById(R.id.commit).performClick();
        // The activity finishing is the signal that the upload came back, so the result code is
        // checked only after it.
        AppTestKit.await("upload", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());

        // The range runs from 0 to a minute past now, so the record falls inside it even if its
        // stored time is a little later than this clock read.
        JsonArray values = app.call("GET", "/bs/getTimeRange?uid=" + app.user.getUid() + "&minTime=0&maxTime=" + (System.currentTimeMillis() + 60000), null).getAsJsonArray("data");
        assertEquals(1, values.size());
        JsonObject v = values.get(0).getAsJsonObject();
        assertEquals(7.8, v.get("ghb").getAsDouble(), 0.001);
        // The ruler value comes back under the field ghb, and the postprandial choice is expected
        // as timePeriod 2.
        assertEquals(2, v.get("timePeriod").getAsInt());
    }
}
