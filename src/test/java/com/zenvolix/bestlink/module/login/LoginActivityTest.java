package com.zenvolix.bestlink.module.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.entity.User;
import com.zenvolix.bestlink.mmkv.UserConfigMMKV;
import com.zenvolix.bestlink.module.home.HomeActivity;
import com.zenvolix.bestlink.network.Api;
import com.zenvolix.bestlink.standin.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Sign-in by phone number and SMS code, from the login screen as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private static final String PHONE = "13800138000";
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        WorkManagerImpl.setDelegate(null); // the previous test's instance, bound to its Application
        WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
        server = new StandInServer().start(0);
        Api.Url.BASE_URL = server.baseUrl();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out: " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    @Test
    public void phoneAndSmsCodeSignInOpensHome() throws Exception {
        String uid = server.addUser("{\"phone\":\"" + PHONE + "\",\"userName\":\"Ann\",\"nickName\":\"Ann\","
                + "\"height\":165.0,\"weight\":55.0,\"m62\":70.0,\"birthday\":\"1990-01-01\"}");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
        await("login screen", () -> activity.findViewById(R.id.loginViaMobile) != null);
        ((CheckBox) activity.findViewById(R.id.checkProtocol)).setChecked(true);
        activity.findViewById(R.id.loginViaMobile).performClick();
        await("phone screen", () -> activity.findViewById(R.id.phoneNum) != null);
        ((EditText) activity.findViewById(R.id.phoneNum)).setText(PHONE);
        activity.findViewById(R.id.nextStep).performClick();
        await("sms code sent", () -> server.lastSmsCode(PHONE) != null);
        await("code screen", () -> activity.findViewById(R.id.codeVerificationLayout) != null);
        ((EditText) activity.findViewById(R.id.codeVerificationLayout)).setText(server.lastSmsCode(PHONE));
        await("home opened", () -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && HomeActivity.class.getName().equals(next.getComponent().getClassName());
        });
        User user = UserConfigMMKV.INSTANCE.getUser();
        assertNotNull(user);
        assertEquals(uid, user.getUid());
        assertNotNull(user.getToken());
    }
}
