/*
 * Runs sign-in flows from a LoginActivity built with an empty Intent, against the test server. The
 * phone test adds a user, ticks the agreement checkbox, and enters the SMS code the server
 * recorded. It expects HomeActivity to be started and the stored user to hold that uid and a
 * token. The e-mail tests first reach e-mail sign-in through openEmailLogin, then share
 * enterMailCodeAndPassword for address, code and password. Registration ends at
 * SetPersonalInfoActivity; forgot-password ends back at e-mail sign-in with nobody stored. login()
 * confirms the password on the server.
 */
package com.zenvolix.bestlink.module.login;

import static com.zenvolix.bestlink.AppTestKit.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.entity.User;
import com.zenvolix.bestlink.mmkv.UserConfigMMKV;
import com.zenvolix.bestlink.module.guide.SetPersonalInfoActivity;
import com.zenvolix.bestlink.module.home.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Sign-in by phone number and SMS code, e-mail registration and "forgot password", from the login screen as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private static final String PHONE = "13800138000";
    private static final String EMAIL = "mia@example.com";
    private AppTestKit app;

    @Before
    public void setUp() throws Exception {
        app = new AppTestKit();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void phoneAndSmsCodeSignInOpensHome() throws Exception {
        // addUser returns the new user's uid, which is later compared with the stored user.
        String uid = app.server.addUser("{\"phone\":\"" + PHONE + "\",\"userName\":\"Ann\",\"nickName\":\"Ann\","
                + "\"height\":165.0,\"weight\":55.0,\"m62\":70.0,\"birthday\":\"1990-01-01\"}");
        // An empty Intent opens the screen with no extras.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
        AppTestKit.await("login screen", () -> activity.findViewById(R.id.loginViaMobile) != null);
        ((CheckBox) activity.findViewById(R.id.checkProtocol)).setChecked(true);
        activity.findViewById(R.id.loginViaMobile).performClick();
        AppTestKit.await("phone screen", () -> activity.findViewById(R.id.phoneNum) != null);
        ((EditText) activity.findViewById(R.id.phoneNum)).setText(PHONE);
        activity.findViewById(R.id.nextStep).performClick();
        // First waits for the server to have a code for the number, then for the code screen,
        // before typing.
        AppTestKit.await("sms code sent", () -> app.server.lastSmsCode(PHONE) != null);
        AppTestKit.await("code screen", () -> activity.findViewById(R.id.codeVerificationLayout) != null);
        ((EditText) activity.findViewById(R.id.codeVerificationLayout)).setText(app.server.lastSmsCode(PHONE));
        // peek leaves the intent in place, so the poll can run more than once without taking it.
        AppTestKit.await("home opened", () -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && HomeActivity.class.getName().equals(next.getComponent().getClassName());
        });
        User user = UserConfigMMKV.INSTANCE.getUser();
        assertNotNull(user);
        assertEquals(uid, user.getUid());
        assertNotNull(user.getToken());
    }

    @Test
    public void emailRegistrationSignsInWithTheNewPassword() throws Exception {
        // Clears any stored user, since static stores outlive earlier tests.
        UserConfigMMKV.INSTANCE.setUser(null);
        LoginActivity activity = openEmailLogin();
        top(activity, R.id.toRegisterByEmail).performClick();
        enterMailCodeAndPassword(activity, "newpass1");
        AppTestKit.await("profile completion opened", () -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && SetPersonalInfoActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // The new account becomes the stored user before profile completion opens.
        assertEquals(EMAIL, UserConfigMMKV.INSTANCE.getUser().getEmail());
        assertEquals(200, login(EMAIL, "newpass1"));
    }

    @Test
    public void forgotPasswordSetsTheNewPassword() throws Exception {
        app.server.addUser("{\"email\":\"" + EMAIL + "\",\"password\":\"oldpass1\",\"userName\":\"Mia\",\"nickName\":\"Mia\"}");
        UserConfigMMKV.INSTANCE.setUser(null);
        LoginActivity activity = openEmailLogin();
        top(activity, R.id.forgetPassword).performClick();
        enterMailCodeAndPassword(activity, "newpass1");
        // R.id.login marks the e-mail sign-in screen, so its return shows the flow has closed.
        AppTestKit.await("back at e-mail sign-in", () -> top(activity, R.id.login) != null);
        assertEquals(200, login(EMAIL, "newpass1"));
        assertEquals(400, login(EMAIL, "oldpass1"));
        // Resetting a password must not sign anyone in.
        assertNull(UserConfigMMKV.INSTANCE.getUser());
    }

    private LoginActivity openEmailLogin() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
        AppTestKit.await("login screen", () -> activity.findViewById(R.id.loginViaEmail) != null);
        ((CheckBox) activity.findViewById(R.id.checkProtocol)).setChecked(true);
        activity.findViewById(R.id.loginViaEmail).performClick();
        AppTestKit.await("e-mail sign-in", () -> top(activity, R.id.login) != null);
        return activity;
    }

    /** E-mail address screen -> mail code screen -> password screen, committed. */
    private void enterMailCodeAndPassword(LoginActivity activity, String password) throws Exception {
        // Waits on nextStep because it marks the address screen as on top.
        AppTestKit.await("address screen", () -> top(activity, R.id.nextStep) != null);
        ((EditText) top(activity, R.id.email)).setText(EMAIL);
        top(activity, R.id.nextStep).performClick();
        // The code must be on the server and the code screen on top before the field is filled.
        AppTestKit.await("mail code sent", () -> app.server.lastMailCode(EMAIL) != null && top(activity, R.id.codeVerificationLayout) != null);
        ((EditText) top(activity, R.id.codeVerificationLayout)).setText(app.server.lastMailCode(EMAIL));
        AppTestKit.await("password screen", () -> top(activity, R.id.confirmPassword) != null);
        ((EditText) top(activity, R.id.password)).setText(password);
        ((EditText) top(activity, R.id.confirmPassword)).setText(password);
        top(activity, R.id.commit).performClick();
    }

    /**
     * Posts straight to the server's login endpoint and returns only its code field: 200 when
     * accepted, 400 when rejected, as the asserts use them.
     */
    private int login(String email, String password) throws Exception {
        return app.call("POST", "/user/login/login", "{\"loginType\":6,\"email\":\"" + email + "\",\"password\":\"" + password + "\"}")
                .get("code").getAsInt();
    }
}
