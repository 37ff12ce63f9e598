/*
 * Binds a relative through the test server's SMS-code flow, makes that relative the current family
 * member, and then checks that a message sent in the expert chat is still listed after the
 * activity is torn down and built again. setUp does the binding through AppTestKit before any
 * activity starts, so the chat opens with the relative already chosen. tearDown stops the kit
 * after each test.
 */
package com.zenvolix.bestlink.module.home.health;

import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.mmkv.UserConfigMMKV;
import com.zenvolix.bestlink.module.home.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The expert consultation keeps what the user sent, also while a relative is the selected member. */
@RunWith(RobolectricTestRunner.class)
public class ExpertConsultActivityTest {
    private static final String PHONE = "13700003333";
    private AppTestKit app;

    @Before
    public void setUp() throws Exception {
        app = new AppTestKit();
        app.signIn();
        // The bind call needs the code the server issued for this phone, so the SMS request must
        // come first; lastSmsCode then reads that code back from the test server.
        app.call("POST", "/family/sendSmsCode", "{\"phone\":\"" + PHONE + "\",\"userId\":\"" + app.user.getUid() + "\"}");
        // The familyUserId in the bind response is the id stored as the current member below.
        String dad = app.call("POST", "/family/bind", "{\"phone\":\"" + PHONE + "\",\"code\":\"" + app.server.lastSmsCode(PHONE)
                + "\",\"mainUserId\":\"" + app.user.getUid() + "\",\"nickName\":\"Dad\",\"relation\":\"Dad\",\"orders\":0}")
                .getAsJsonObject("data").get("familyUserId").getAsString();
        UserConfigMMKV.INSTANCE.setCurrentFamilyId(dad); // as a tap on Dad in the home member strip
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void sentMessageIsShownWhenTheChatReopens() throws Exception {
        ActivityController<ExpertConsultActivity> first = Robolectric.buildActivity(ExpertConsultActivity.class).setup();
        Screens.settle(); // the history has loaded (it replaces the list)
        ((EditText) first.get().findViewById(R.id.message)).setText("Is 72 bpm fine?");
        first.get().findViewById(R.id.send).performClick();
        RecyclerView sent = first.get().findViewById(R.id.messageList);
        // Waiting for the row instead of asserting at once lets the send request finish first.
        AppTestKit.await("message sent", () -> Screens.row(sent, "Is 72 bpm fine?") != null);
        // Destroying the first activity before building the second means the second can only show
        // the message by loading the history again, not from the first screen's list.
        first.pause().stop().destroy();

        ExpertConsultActivity again = Robolectric.buildActivity(ExpertConsultActivity.class).setup().get();
        RecyclerView history = again.findViewById(R.id.messageList);
        AppTestKit.await("history shows the message", () -> Screens.row(history, "Is 72 bpm fine?") != null);
        assertNotNull(Screens.row(history, "Is 72 bpm fine?"));
    }
}
