/*
 * Signs in, opens SetEmailActivity with the extra arg1 set to true, and steps through its screens
 * using AppTestKit.top: address, then a mail code taken from the test server, then password and
 * confirmation. When the activity finishes, the test checks that the locally stored user has the
 * new address. It also checks that the server accepts the new address with the new password and
 * rejects it with the old one.
 */
package com.zenvolix.bestlink.module.home.personal;

import static com.zenvolix.bestlink.AppTestKit.top;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.mmkv.UserConfigMMKV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Me -> personal details -> e-mail: a new address confirmed by mail code, and a new password with it. */
@RunWith(RobolectricTestRunner.class)
public class SetEmailActivityTest {
    /**
     * Used both as the typed address and as the key for reading the mail code the test server
     * recorded.
     */
    private static final String NEW_EMAIL = "tess.new@example.com";
    private AppTestKit s;

    @Before
    public void setUp() throws Exception {
        s = new AppTestKit();
        s.signIn();
    }

    @After
    public void tearDown() {
        s.stop();
    }

    @Test
    public void changeEmailSetsAddressAndPassword() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetEmailActivity.class).putExtra("arg1", true);
        SetEmailActivity activity = Robolectric.buildActivity(SetEmailActivity.class, intent).setup().get();
        AppTestKit.await("address screen", () -> top(activity, R.id.email) != null);
        ((EditText) top(activity, R.id.email)).setText(NEW_EMAIL);
        top(activity, R.id.nextStep).performClick();
        // Waits on two things: the server must have a code for the address, and the code screen
        // must be on top, before the field is filled.
        AppTestKit.await("mail code sent", () -> s.server.lastMailCode(NEW_EMAIL) != null && top(activity, R.id.codeVerificationLayout) != null);
        ((EditText) top(activity, R.id.codeVerificationLayout)).setText(s.server.lastMailCode(NEW_EMAIL));
        AppTestKit.await("password screen", () -> top(activity, R.id.confirmPassword) != null);
        ((EditText) top(activity, R.id.password)).setText("changed9");
        ((EditText) top(activity, R.id.confirmPassword)).setText("changed9");
        top(activity, R.id.commit).performClick();
        // Finishing is the signal that the commit went through; the stored user and server checks
        // only make sense after it.
        AppTestKit.await("done and closed", activity::isFinishing);

        assertEquals(NEW_EMAIL, UserConfigMMKV.INSTANCE.getUser().getEmail());
        assertEquals(200, login(NEW_EMAIL, "changed9"));
        // "secret12" is the password the test expects the account had before the change. A 400
        // shows the server replaced it rather than adding a second one.
        assertEquals(400, login(NEW_EMAIL, "secret12"));
    }

    /**
     * Posts straight to the server's login endpoint, bypassing the UI, and returns only the
     * response's code field. The asserts treat 200 as accepted and 400 as rejected.
     */
    private int login(String email, String password) throws Exception {
        return s.call("POST", "/user/login/login", "{\"loginType\":6,\"email\":\"" + email + "\",\"password\":\"" + password + "\"}")
                .get("code").getAsInt();
    }
}
