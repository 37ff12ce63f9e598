/*
 * Checks manual temperature entry. The ruler is set to 38.4, commit uploads the value, and the
 * activity finishes with RESULT_OK. The test then asks the server for today's daily values of type
 * tw and expects exactly one entry near 38.4.
 */
package com.zenvolix.bestlink.module.data.temperature;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.gson.JsonArray;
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

import java.text.SimpleDateFormat;
import java.util.Date;

/** Manual temperature entry: the value set on the ruler is uploaded for the signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class InputTemperatureActivityTest {
    /**
     * A new signed-in kit for each test, stopped after it.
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
    public void committedTemperatureReachesTheServer() throws Exception {
        Activity activity = Robolectric.buildActivity(InputTemperatureActivity.class).setup().get();
        ((RulerView) activity.findViewById(R.id.rulerView)).setCurrentValue(38.4f);
        // Setting the ruler directly skips dragging it; commit reads the ruler's current value and
        // uploads it.
        activity.findViewById(R.id.commit).performClick();
        // The activity finishing is the only signal waited on that the upload completed.
        AppTestKit.await("upload", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());

        // Today's date, in the default time zone, is used as the day to query, so it must match
        // the day the upload was stamped with.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        JsonArray values = app.call("GET", "/measure/getDaily?measureItemType=tw&uid=" + app.user.getUid() + "&date=" + day, null)
                .getAsJsonObject("data").getAsJsonArray("valueList");
        assertEquals(1, values.size());
        // The tolerance of 0.05 absorbs the float-to-double widening of 38.4f.
        assertEquals(38.4, values.get(0).getAsJsonObject().get("value1").getAsDouble(), 0.05);
    }
}
