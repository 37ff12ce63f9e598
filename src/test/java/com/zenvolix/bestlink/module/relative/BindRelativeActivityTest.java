/*
 * Drives the bind-a-relative screen as a user would and then checks the result on the server. The
 * test enters the relative's phone number and waits for the SMS code the server issued. It types
 * that code, picks the relation "Mother" and commits. It then reads the user's family list and the
 * relative's basic info back through the kit's HTTP calls.
 */
package com.zenvolix.bestlink.module.relative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Binding a relative by their phone number: SMS code to the relative, relation picked, relative added on the server. */
@RunWith(RobolectricTestRunner.class)
public class BindRelativeActivityTest {
    /**
     * The number the relative is bound by. The test reads the SMS code issued for it and finally
     * expects the bound relative's phone to equal it.
     */
    private static final String PHONE = "13912345678";
    private AppTestKit s;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own kit, signed in before the screen is built, because the family
        // calls below are made for the signed-in user's uid.
        s = new AppTestKit();
        s.signIn();
    }

    @After
    public void tearDown() {
        s.stop();
    }

    @Test
    public void bindRelativeByPhoneAddsThemToTheFamily() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BindRelativeActivity.class).putExtra("arg1", 1);
        BindRelativeActivity activity = Robolectric.buildActivity(BindRelativeActivity.class, intent).setup().get();
        AppTestKit.await("account screen", () -> activity.findViewById(R.id.phoneNum) != null);
        ((EditText) activity.findViewById(R.id.phoneNum)).setText(PHONE);
        activity.findViewById(R.id.nextStep).performClick();
        // A code exists only after nextStep asked the server to send one, and the code field only
        // once the screen has moved on. Waiting for both keeps the code read on the next line from
        // being null.
        AppTestKit.await("code screen", () -> s.server.lastSmsCode(PHONE) != null
                && activity.findViewById(R.id.codeVerificationLayout) != null);
        ((EditText) activity.findViewById(R.id.codeVerificationLayout)).setText(s.server.lastSmsCode(PHONE));
        AppTestKit.await("relation picker", () -> activity.findViewById(R.id.relationShipEditText) != null);
        ((EditText) activity.findViewById(R.id.relationShipEditText)).setText("Mother");
        activity.findViewById(R.id.commit).performClick();
        AppTestKit.await("bound and closed", activity::isFinishing);

        // After the bind, the user's family list must hold two entries, and the test takes the
        // second one (index 1) as the new relative. Its familyUserId is then used to fetch that
        // relative's basic info and compare the phone.
        JsonArray fms = s.call("GET", "/family/getFms?mainUserId=" + s.user.getUid(), null).getAsJsonArray("data");
        assertEquals(2, fms.size());
        JsonObject relative = fms.get(1).getAsJsonObject();
        assertEquals("Mother", relative.get("relation").getAsString());
        assertTrue(s.call("GET", "/family/getFmBasic?mainUserId=" + s.user.getUid() + "&familyUserId="
                + relative.get("familyUserId").getAsString(), null).getAsJsonObject("data").get("phone").getAsString().equals(PHONE));
    }
}
