/*
 * Checks the health tab of the home screen. With a heart-rate reading uploaded for the signed-in
 * user, the message-card box shows a titled card; once a bound relative who has no readings is
 * chosen in the tab's relative list, the box is gone. setUp uploads the reading and binds the
 * relative through the test server before the activity starts. The test selects the tab at index 2
 * and waits for the user's own card and for settle. Only then does it expand the relative list and
 * switch members.
 */
package com.zenvolix.bestlink.module.home.health;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.mmkv.UserConfigMMKV;
import com.zenvolix.bestlink.module.home.HomeActivity;
import com.zenvolix.bestlink.module.home.Screens;
import com.zenvolix.bestlink.module.home.main.HomeFragment.Companion.HomeRelativeAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The health tab shows the selected member's message cards, and none for a member who has none. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class HealthFragmentTest {
    private static final String PHONE = "13700002222";
    private AppTestKit app;

    @Before
    public void setUp() throws Exception {
        app = new AppTestKit();
        app.signIn();
        // The signed-in user's heart-rate reading, stamped with the current time; it is what the
        // own card waited on below shows.
        app.call("POST", "/measure/upload", "{\"value1\":72,\"measureItemType\":\"heart_rate\",\"recordTime\":" + System.currentTimeMillis()
                + ",\"uid\":\"" + app.user.getUid() + "\"}");
        app.call("POST", "/family/sendSmsCode", "{\"phone\":\"" + PHONE + "\",\"userId\":\"" + app.user.getUid() + "\"}");
        app.call("POST", "/family/bind", "{\"phone\":\"" + PHONE + "\",\"code\":\"" + app.server.lastSmsCode(PHONE) + "\",\"mainUserId\":\""
                + app.user.getUid() + "\",\"nickName\":\"Dad\",\"relation\":\"Dad\",\"orders\":0}");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void cardBoxHidesForAMemberWithoutMessages() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(2).select();
        AppTestKit.await("health tab", () -> AppTestKit.fragment(activity, HealthFragment.class) != null);
        View tab = AppTestKit.fragment(activity, HealthFragment.class).requireView();
        View box = tab.findViewById(R.id.dynamicBoxContent);
        TextView title = tab.findViewById(R.id.cardTitle);
        AppTestKit.await("own heart-rate card", () -> box.getVisibility() == View.VISIBLE && title.getText().length() > 0);
        // Waits until no request has been in flight for a while, so a late response for the user's
        // own member cannot show the box again after the switch.
        Screens.settle();

        tab.findViewById(R.id.healthExpandRelativeList).performClick();
        RecyclerView relatives = tab.findViewById(R.id.healthRelativeList);
        // Three rows, as the wait message says: an add entry plus the user and Dad; the loop below
        // skips position 0.
        AppTestKit.await("add, me and Dad listed", () -> relatives.getChildCount() == 3);
        HomeRelativeAdapter adapter = (HomeRelativeAdapter) relatives.getAdapter();
        // Positions 1 and 2 hold the two members in an order the test does not fix, so only the
        // row whose familyUserId differs from the signed-in user is clicked.
        for (int i = 1; i < 3; i++)
            if (!app.user.getUid().equals(adapter.getItem(i).getFamilyUserId())) relatives.getLayoutManager().findViewByPosition(i).performClick();
        // The selection is read from UserConfigMMKV, and the box is checked only after it has
        // changed.
        AppTestKit.await("relative selected", () -> !app.user.getUid().equals(UserConfigMMKV.INSTANCE.getSelectedFamilyId()));
        AppTestKit.await("card box hidden", () -> box.getVisibility() == View.GONE);
        assertEquals(View.GONE, box.getVisibility());
    }
}
