package com.zenvolix.bestlink.module.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.entity.User;
import com.zenvolix.bestlink.mmkv.UserConfigMMKV;
import com.zenvolix.bestlink.module.home.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Sign-in by phone number and SMS code, from the login screen as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private static final String PHONE = "13800138000";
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
        String uid = app.server.addUser("{\"phone\":\"" + PHONE + "\",\"userName\":\"Ann\",\"nickName\":\"Ann\","
                + "\"height\":165.0,\"weight\":55.0,\"m62\":70.0,\"birthday\":\"1990-01-01\"}");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
        AppTestKit.await("login screen", () -> activity.findViewById(R.id.loginViaMobile) != null);
        ((CheckBox) activity.findViewById(R.id.checkProtocol)).setChecked(true);
        activity.findViewById(R.id.loginViaMobile).performClick();
        AppTestKit.await("phone screen", () -> activity.findViewById(R.id.phoneNum) != null);
        ((EditText) activity.findViewById(R.id.phoneNum)).setText(PHONE);
        activity.findViewById(R.id.nextStep).performClick();
        AppTestKit.await("sms code sent", () -> app.server.lastSmsCode(PHONE) != null);
        AppTestKit.await("code screen", () -> activity.findViewById(R.id.codeVerificationLayout) != null);
        ((EditText) activity.findViewById(R.id.codeVerificationLayout)).setText(app.server.lastSmsCode(PHONE));
        AppTestKit.await("home opened", () -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && HomeActivity.class.getName().equals(next.getComponent().getClassName());
        });
        User user = UserConfigMMKV.INSTANCE.getUser();
        assertNotNull(user);
        assertEquals(uid, user.getUid());
        assertNotNull(user.getToken());
    }
}
