/*
 * Checks that opening a relative from the home screen's relatives row sends that relative a care
 * message. setUp binds a relative nicknamed Dad through the same server calls the bind screen
 * makes and remembers Dad's familyUserId. The test expands the row and polls until Dad's row is
 * laid out, then clicks it. It then waits for home to show Dad's name and for exactly one message
 * in Dad's inbox. Finally it checks the message's title and text.
 */
package com.zenvolix.bestlink.module.relative;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.module.home.HomeActivity;
import com.zenvolix.bestlink.module.home.main.HomeFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Switching home to a relative's data sends that relative a care notification, and home shows the relative. */
@RunWith(RobolectricTestRunner.class)
public class RelativeCareNotificationTest {
    private static final String PHONE = "13800000002";
    private AppTestKit app;
    /**
     * familyUserId of the relative bound in setUp, found by nickname. It stays null if the list
     * holds no "Dad", and the test then fails on dad.equals.
     */
    private String dad;

    @Before
    public void setUp() throws Exception {
        app = new AppTestKit();
        app.signIn();
        // Two-step bind: first request an SMS code for the phone, then bind with the code the
        // server last issued for it, naming the relative Dad with relation Dad.
        app.call("POST", "/family/sendSmsCode", "{\"phone\":\"" + PHONE + "\",\"userId\":\"" + app.user.getUid() + "\"}");
        app.call("POST", "/family/bind", "{\"phone\":\"" + PHONE + "\",\"code\":\"" + app.server.lastSmsCode(PHONE) + "\",\"mainUserId\":\""
                + app.user.getUid() + "\",\"nickName\":\"Dad\",\"relation\":\"Dad\",\"orders\":0}");
        // Scans the family list for the entry nicknamed Dad. If several match, the last one wins.
        for (JsonElement e : app.call("GET", "/family/getFms?mainUserId=" + app.user.getUid(), null).getAsJsonArray("data"))
            if ("Dad".equals(e.getAsJsonObject().get("nickName").getAsString())) dad = e.getAsJsonObject().get("familyUserId").getAsString();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private JsonArray messagesOf(String uid) throws Exception {
        return app.call("GET", "/sys/message/app/user/list/message?uid=" + uid, null).getAsJsonArray("data");
    }

    @Test
    public void viewingARelativeNotifiesThem() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView relatives = home.findViewById(R.id.homeRelativeList);
        HomeFragment.Companion.HomeRelativeAdapter adapter = (HomeFragment.Companion.HomeRelativeAdapter) relatives.getAdapter();
        home.findViewById(R.id.homeExpandRelativeList).performClick();
        // A one-element array, so the polling lambda can store the row it found.
        int[] row = {-1};
        AppTestKit.await("Dad in the relatives row", () -> { // once home has fetched the relatives
            // Each poll measures and lays out the list, so child views exist for whatever items
            // home has fetched so far.
            relatives.measure(1080, 400);
            relatives.layout(0, 0, 1080, 400);
            // Position 0 is skipped, so Dad is accepted only at position 1 or later. The wait also
            // requires one child view per item, so child index row[0] is the same row as adapter
            // position row[0] when it is clicked.
            for (int i = 1; i < adapter.getItemCount(); i++)
                if (dad.equals(adapter.getItem(i).getFamilyUserId()) && "Dad".equals(adapter.getItem(i).getNickName())) row[0] = i;
            return row[0] > 0 && relatives.getChildCount() == adapter.getItemCount();
        });
        // The inbox is empty before the click, so the single message awaited below can only come
        // from viewing Dad.
        assertEquals(0, messagesOf(dad).size());
        relatives.getChildAt(row[0]).performClick();

        TextView name = home.findViewById(R.id.homeMemberName);
        AppTestKit.await("relative shown", () -> "Dad".contentEquals(name.getText()));
        // messagesOf throws a checked exception, which the lambda rethrows as an AssertionError.
        AppTestKit.await("care notification", () -> {
            try {
                return messagesOf(dad).size() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        JsonObject care = messagesOf(dad).get(0).getAsJsonObject();
        assertEquals("Care", care.get("title").getAsString());
        assertEquals("Tess viewed your health data", care.get("content").getAsString());
    }
}
