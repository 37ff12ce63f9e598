/*
 * Checks the home screen and its "me" tab. Home is built through a controller that the test keeps
 * for pausing and resuming later. Once the VIP info has loaded, the "me" tab must show the
 * no-membership text. The test then sets a membership on the server, pauses and resumes home, and
 * waits until the tab shows the new expiry date.
 */
package com.zenvolix.bestlink.module.home;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.module.home.personal.PersonalFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Home opens with its four tabs; the "me" tab shows the membership the server reports. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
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
    public void meTabShowsMembershipFromServer() throws Exception {
        // The controller is kept so the activity can be paused and resumed later.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = controller.get();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(4, tabs.getTabCount());
        // Waits for the VIP info before selecting the tab, so the tab's first text reflects what
        // the server reports.
        AppTestKit.await("vip info", () -> activity.getLiveMyVipInfo().getValue() != null);
        // Tab index 3 is the "me" tab, which hosts PersonalFragment.
        tabs.getTabAt(3).select();
        TextView vip = personal(activity).requireView().findViewById(R.id.personalVipInfo);
        AppTestKit.await("me tab", () -> vip.isShown());
        assertEquals(activity.getString(R.string.no_open_vip), vip.getText().toString());

        // The expiry is 30 × 86 400 000 ms, 30 days, from now.
        long until = System.currentTimeMillis() + 30L * 86_400_000L;
        app.server.setVip(app.user.getUid(), "{\"vipType\":2,\"effectiveDate\":" + until + "}");
        // Pausing and resuming is expected to fetch the VIP info again and update the text.
        controller.pause().resume();
        // The expiry date is formatted as yyyy-MM-dd in the default time zone.
        String expected = activity.getString(R.string.member_until, new SimpleDateFormat("yyyy-MM-dd").format(new Date(until)));
        AppTestKit.await("member text", () -> expected.equals(vip.getText().toString()));
    }

    /**
     * Returns the first PersonalFragment in the fragment manager, or fails the test if none is
     * attached.
     */
    private static Fragment personal(HomeActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (f instanceof PersonalFragment) return f;
        throw new AssertionError("no PersonalFragment");
    }
}
