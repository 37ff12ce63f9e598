package com.zenvolix.bestlink.module.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.mmkv.AppConfigMMKV;
import com.zenvolix.bestlink.mmkv.UserConfigMMKV;
import com.zenvolix.bestlink.module.login.LoginActivity;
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

/** After the guidance, agreeing to the service agreement and permission statement moves on to sign-in. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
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
    public void agreeingToTheAgreementOpensSignIn() throws Exception {
        server.load("agreement", "{\"type\":3,\"content\":\"<p>Service agreement text</p>\"}");
        AppConfigMMKV.INSTANCE.setHasShowGuidance(true);
        AppConfigMMKV.INSTANCE.setHasAgreedProtocol(false);
        UserConfigMMKV.INSTANCE.setUser(null); // nobody signed in yet (statics outlive earlier tests)
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        await("agreement shown", () -> activity.findViewById(R.id.agreeToUse) != null
                && activity.findViewById(R.id.agreeToUse).isEnabled());
        assertEquals("Service agreement text",
                ((TextView) activity.findViewById(R.id.agreementContent)).getText().toString().trim());
        activity.findViewById(R.id.agreeToUse).performClick();
        await("permission statement", () -> activity.findViewById(R.id.saveSetting) != null);
        activity.findViewById(R.id.saveSetting).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AppConfigMMKV.INSTANCE.getHasAgreedProtocol());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
