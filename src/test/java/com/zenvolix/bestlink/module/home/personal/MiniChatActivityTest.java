/*
 * Tests the group chat of a matched watch. setUp matches a device for the signed-in user, sends it
 * two MESSAGE commands as history, starts MiniChatActivity and opens its single group, so each
 * test begins in the chat fragment. One test sends a third text and checks that it reached the
 * device's command log. It must be listed after the first two, in the same order again once the
 * chat is closed and reopened. The other test renames the group through the info page's name
 * dialog and checks the chat title.
 */
package com.zenvolix.bestlink.module.home.personal;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.module.home.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The family chat of an F watch: history in order, a sent text (also in the reopened chat), and a renamed group. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class MiniChatActivityTest {
    private static final String IMEI = "860000000000042";
    private AppTestKit app;
    private MiniChatActivity activity;

    @Before
    public void setUp() throws Exception {
        app = new AppTestKit();
        app.signIn();
        // The same IMEI ties this device to the history commands and to sentCommands read later.
        app.call("POST", "/user/device/match", "{\"product\":\"bestlink-f\",\"alias\":\"bestlink-f\",\"name\":\"My F\",\"imei\":\"" + IMEI
                + "\",\"uid\":\"" + app.user.getUid() + "\"}");
        // These two texts become the chat's history, in this order.
        for (String text : new String[]{"first", "second"})
            app.call("POST", "/device/send/command", "{\"cmd\":\"MESSAGE\",\"imei\":\"" + IMEI + "\",\"params\":[\"" + text + "\"]}");
        activity = Robolectric.buildActivity(MiniChatActivity.class).setup().get();
        AppTestKit.await("group listed", () -> AppTestKit.fragment(activity, MiniChatListFragment.class) != null
                && ((RecyclerView) activity.findViewById(R.id.groupList)).getChildCount() == 1);
        ((RecyclerView) activity.findViewById(R.id.groupList)).getChildAt(0).performClick();
        AppTestKit.await("chat open", () -> AppTestKit.fragment(activity, GroupChatFragment.class) != null);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Collects the sendText of each laid-out row in order; a row without that view adds a question
     * mark, so a row of another kind shows up in the compared list instead of being skipped.
     */
    private static List<String> texts(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.sendText);
            out.add(t == null ? "?" : t.getText().toString());
        }
        return out;
    }

    @Test
    public void sentTextFollowsTheHistoryInOrderAndStaysOnReopen() throws Exception {
        View chat = AppTestKit.fragment(activity, GroupChatFragment.class).requireView();
        RecyclerView list = chat.findViewById(R.id.chatRecordRecyclerView);
        AppTestKit.await("history", () -> list.getChildCount() == 2);
        ((EditText) chat.findViewById(R.id.message)).setText("third");
        chat.findViewById(R.id.send).performClick();
        // Splitting the log on MESSAGE gives one more piece with each MESSAGE command logged; the
        // two from setUp bring it to 3, and the one just sent makes it 4.
        AppTestKit.await("sent to the watch", () -> app.server.sentCommands(IMEI).split("MESSAGE").length == 4);
        AppTestKit.await("shown", () -> list.getChildCount() == 3);
        assertEquals(List.of("first", "second", "third"), texts(list));

        // Going back and then clicking the group again builds a new chat fragment, whose list must
        // be filled from the history once more.
        chat.findViewById(R.id.appBarLeftButton).performClick();
        AppTestKit.await("chat closed", () -> AppTestKit.fragment(activity, GroupChatFragment.class) == null);
        ((RecyclerView) activity.findViewById(R.id.groupList)).getChildAt(0).performClick();
        AppTestKit.await("chat reopened", () -> AppTestKit.fragment(activity, GroupChatFragment.class) != null);
        // A fresh lookup is needed because the earlier view belongs to the closed fragment.
        RecyclerView reopened = AppTestKit.fragment(activity, GroupChatFragment.class).requireView().findViewById(R.id.chatRecordRecyclerView);
        AppTestKit.await("history again", () -> reopened.getChildCount() == 3);
        assertEquals(List.of("first", "second", "third"), texts(reopened));
    }

    @Test
    public void renamedGroupShowsInTheChatTitle() throws Exception {
        View chat = AppTestKit.fragment(activity, GroupChatFragment.class).requireView();
        chat.findViewById(R.id.appBarRightButton).performClick();
        AppTestKit.await("group info", () -> AppTestKit.fragment(activity, ChatGroupInfoFragment.class) != null);
        View info = AppTestKit.fragment(activity, ChatGroupInfoFragment.class).requireView();
        info.findViewById(R.id.groupNameLayout).performClick();
        AppTestKit.await("name dialog", () -> Screens.dialog(activity) != null);
        // Letting 400 ms of looper time pass covers the dialog's delayed focus before its field is
        // filled.
        Screens.idle(400);
        DialogFragment dialog = Screens.dialog(activity);
        ((EditText) dialog.requireView().findViewById(R.id.inputContent)).setText("Family");
        dialog.requireView().findViewById(R.id.confirm).performClick();
        // The info page showing the new name is taken as the sign that the rename went through.
        AppTestKit.await("renamed on the server", () -> "Family".contentEquals(((TextView) info.findViewById(R.id.groupName)).getText()));
        info.findViewById(R.id.appBarLeftButton).performClick();
        AppTestKit.await("chat shown again", () -> AppTestKit.fragment(activity, ChatGroupInfoFragment.class) == null);
        // The title is read from the chat view kept from before the info page opened, so the same
        // chat fragment must still be in place.
        TextView title = chat.findViewById(R.id.appBarTitle);
        AppTestKit.await("title", () -> title.getText().toString().startsWith("Family("));
        // The title is the group name followed by a count in parentheses, and 1 is expected here.
        assertEquals("Family(1)", title.getText().toString());
    }
}
