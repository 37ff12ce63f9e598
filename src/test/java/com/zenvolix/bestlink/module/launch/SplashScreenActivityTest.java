package com.zenvolix.bestlink.module.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.zenvolix.bestlink.R;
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

/** The launcher checks the app's expiry date with the server and stops at the expiry dialog. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // On a device androidx.startup's provider initialises WorkManager; Robolectric does not run it.
        WorkManagerImpl.setDelegate(null); // the previous test's instance, bound to its Application
        WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
        server = new StandInServer().start(0);
        Api.Url.BASE_URL = server.baseUrl();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void expiredAppShowsTheExpiryDialog() throws Exception {
        SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        DialogFragment dialog = null;
        long end = System.currentTimeMillis() + 20000;
        while (dialog == null) {
            if (System.currentTimeMillis() > end) fail("no expiry dialog");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogFragment && f.getView() != null) dialog = (DialogFragment) f;
            }
        }
        TextView message = dialog.requireView().findViewById(R.id.message);
        assertEquals(activity.getString(R.string.app_is_expired), message.getText().toString());
    }
}
