/*
 * A Robolectric test of manual blood-pressure entry. It sets 142 and 91 on the two rulers and
 * commits, then waits for the screen to finish with RESULT_OK. It then asks the server for today's
 * daily blood-pressure values, expecting exactly one entry holding those two numbers.
 */
package com.zenvolix.bestlink.module.data.bp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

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

import java.text.SimpleDateFormat;
import java.util.Date;

/** Manual blood-pressure entry: the values set on the rulers are uploaded for the signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class InputBloodPressureActivityTest {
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
    public void committedReadingReachesTheServer() throws Exception {
        Activity activity = Robolectric.buildActivity(InputBloodPressureActivity.class).setup().get();
        ((RulerView) activity.findViewById(R.id.systolicRulerView)).setCurrentValue(142);
        ((RulerView) activity.findViewById(R.id.diastolicRulerView)).setCurrentValue(91);
        activity.findViewById(R.id.commit).performClick();
        // The screen finishes only after the upload, so waiting for isFinishing waits for the
        // upload too.
        AppTestKit.await("upload", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());

        // Today's date in the default time zone, in the yyyy-MM-dd form the daily query takes.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The daily values sit under data.valueList in the response.
        JsonArray values = app.call("GET", "/measure/getDaily?measureItemType=bp&uid=" + app.user.getUid() + "&date=" + day, null)
                .getAsJsonObject("data").getAsJsonArray("valueList");
        // A freshly signed-in user has no other readings today, so the list holds exactly the
        // committed one.
        assertEquals(1, values.size());
        JsonObject v = values.get(0).getAsJsonObject();
        assertEquals(142, v.get("value1").getAsInt());
        assertEquals(91, v.get("value2").getAsInt());
    }
}
