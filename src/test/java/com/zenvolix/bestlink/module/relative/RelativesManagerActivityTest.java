/*
 * Opens the relatives manager in list mode for a user who already has one bound relative and
 * checks the rows it draws. setUp binds "Dad" through the server first. The test then polls until
 * the list is laid out with exactly two rows and reads each row's name text: the localized
 * "myself" string first, then Dad.
 */
package com.zenvolix.bestlink.module.relative;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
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
import org.robolectric.RuntimeEnvironment;

/** The relatives list shows the user ("Me") and the relatives the server holds for them. */
@RunWith(RobolectricTestRunner.class)
public class RelativesManagerActivityTest {
    private static final String PHONE = "13700001111";
    private AppTestKit s;

    @Before
    public void setUp() throws Exception {
        s = new AppTestKit();
        s.signIn();
        // Dad is bound before the screen opens, so the screen's first load already includes him.
        s.call("POST", "/family/sendSmsCode", "{\"phone\":\"" + PHONE + "\",\"userId\":\"" + s.user.getUid() + "\"}");
        s.call("POST", "/family/bind", "{\"phone\":\"" + PHONE + "\",\"code\":\"" + s.server.lastSmsCode(PHONE) + "\",\"mainUserId\":\""
                + s.user.getUid() + "\",\"nickName\":\"Dad\",\"relation\":\"Dad\",\"orders\":0}");
    }

    @After
    public void tearDown() {
        s.stop();
    }

    /**
     * Reads the name text in a row's child view. The child index matches the row because the list
     * is laid out from its top with every row visible.
     */
    private static String name(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.relativeName)).getText().toString();
    }

    @Test
    public void listShowsTheUserAndTheirRelatives() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RelativesManagerActivity.class)
                .putExtra("arg1", RelativesManagerActivity.SHOW_TYPE_LIST);
        RelativesManagerActivity activity = Robolectric.buildActivity(RelativesManagerActivity.class, intent).setup().get();
        AppTestKit.await("two rows", () -> {
            RecyclerView list = activity.findViewById(R.id.relativeList);
            // The list may not be found on early polls. Measuring and laying it out at full-screen
            // size gives every row a child view, and two children mean the user's own row plus
            // Dad.
            if (list == null) return false;
            list.measure(1080, 1920);
            list.layout(0, 0, 1080, 1920);
            return list.getChildCount() == 2;
        });
        RecyclerView list = activity.findViewById(R.id.relativeList);
        assertEquals(activity.getString(R.string.myself), name(list, 0));
        assertEquals("Dad", name(list, 1));
    }
}
