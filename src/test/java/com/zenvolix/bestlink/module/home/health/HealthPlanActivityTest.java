/*
 * Loads two plans into the test server, one of type 0 and one of type 1, and checks that the plan
 * activity's first tab lists only the first and its second tab only the second. Clicking the sport
 * row must start another activity whose arg2 extra carries the plan title; Robolectric records the
 * started intent instead of launching it.
 */
package com.zenvolix.bestlink.module.home.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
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

/** Health plans: the diet and sport tabs list the plans the server publishes; a plan opens its page. */
@RunWith(RobolectricTestRunner.class)
public class HealthPlanActivityTest {
    private AppTestKit app;

    @Before
    public void setUp() throws Exception {
        app = new AppTestKit();
        app.signIn();
        // The type 0 plan is expected under the first tab and the type 1 plan under the second.
        app.server.load("plans", "[{\"type\":0,\"title\":\"Low-salt diet\",\"subTitle\":\"Less than 5 g a day\",\"schemeUrl\":\"diet-1\"},"
                + "{\"type\":1,\"title\":\"Morning jog\",\"subTitle\":\"20 minutes\",\"schemeUrl\":\"sport-1\",\"useNum\":12}]");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void sportTabListsSportPlansAndOpensOne() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HealthPlanActivity.class).putExtra("arg1", app.user.getUid());
        HealthPlanActivity activity = Robolectric.buildActivity(HealthPlanActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.healthPlanList);
        AppTestKit.await("diet plans", () -> Screens.row(list, "Low-salt diet") != null);
        // Checked as soon as the diet row appears, so a list that mixed both types fails here.
        assertNull(Screens.row(list, "Morning jog"));

        TabLayout tabs = activity.findViewById(R.id.healthPlanTabLayout);
        tabs.getTabAt(1).select();
        // Both conditions are needed because the same list view is reused across tabs, so the diet
        // row must also be gone.
        AppTestKit.await("sport plans", () -> Screens.row(list, "Morning jog") != null && Screens.row(list, "Low-salt diet") == null);
        Screens.row(list, "Morning jog").performClick();
        // getNextStartedActivity gives null when no start was recorded, so a click that opens
        // nothing fails on the next line.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("Morning jog", opened.getStringExtra("arg2"));
    }
}
