package com.zenvolix.bestlink.module.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.basic.AlertDialog;
import com.zenvolix.bestlink.mmkv.UserConfigMMKV;
import com.zenvolix.bestlink.module.launch.SplashScreenActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Signing out from the settings screen ends the session on the server, forgets the user and restarts the app. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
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
    public void signOutRevokesTheSessionAndRestarts() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("arg1", "SettingsFragment");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        AppTestKit.await("settings shown", () -> activity.findViewById(R.id.signOut) != null);
        activity.findViewById(R.id.signOut).performClick();
        AlertDialog[] dialog = new AlertDialog[1];
        AppTestKit.await("confirm dialog", () -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (f instanceof AlertDialog && f.getView() != null) dialog[0] = (AlertDialog) f;
            return dialog[0] != null;
        });
        dialog[0].requireView().findViewById(R.id.confirm).performClick();
        AppTestKit.await("user cleared", () -> UserConfigMMKV.INSTANCE.getUser() == null);
        AppTestKit.await("app restarted", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);

        assertEquals(SplashScreenActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(401, s.call("GET", "/user/info/getBasic", null).get("code").getAsInt());
        assertNull(UserConfigMMKV.INSTANCE.getSelectedFamilyId());
    }
}
