/*
 * Launches the splash screen against the test server and waits for a dialog fragment with a view,
 * which is where the expiry check stops. One test reads the dialog's message. The other launches
 * once with nobody signed in, then signs in and sets the guidance and agreed-protocol flags. It
 * launches again and checks the second launch keeps the user and both flags.
 */
package com.zenvolix.bestlink.module.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.mmkv.AppConfigMMKV;
import com.zenvolix.bestlink.mmkv.UserConfigMMKV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher checks the app's expiry date with the server and stops at the expiry dialog; a relaunch keeps the user. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
    private AppTestKit app;

    @Before
    public void setUp() throws Exception {
        // setUp does not sign in, so the first test and the first launch in the second test run
        // with no user.
        app = new AppTestKit();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void expiredAppShowsTheExpiryDialog() throws Exception {
        SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        TextView message = expiryDialog(activity).requireView().findViewById(R.id.message);
        assertEquals(activity.getString(R.string.app_is_expired), message.getText().toString());
    }

    @Test
    public void relaunchKeepsTheSignedInUserAndFlags() throws Exception {
        // The first launch is only waited to its dialog; its return value is not used.
        expiryDialog(Robolectric.buildActivity(SplashScreenActivity.class).setup().get()); // first launch after install
        app.signIn();
        AppConfigMMKV.INSTANCE.setHasShowGuidance(true);
        AppConfigMMKV.INSTANCE.setHasAgreedProtocol(true);
        // The second launch must leave the stores as they were set between the two launches.
        expiryDialog(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());

        assertEquals(app.user.getUid(), UserConfigMMKV.INSTANCE.getUser().getUid());
        assertTrue(AppConfigMMKV.INSTANCE.getHasShowGuidance());
        assertTrue(AppConfigMMKV.INSTANCE.getHasAgreedProtocol());
    }

    /**
     * Polls the fragment list for a DialogFragment that has a view. A one-element array holds the
     * match because the lambda cannot assign a local. If several match, the last one in the list
     * is kept. The result is non-null once the await returns.
     */
    private static DialogFragment expiryDialog(SplashScreenActivity activity) throws Exception {
        DialogFragment[] dialog = {null};
        AppTestKit.await("expiry dialog", () -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (f instanceof DialogFragment && f.getView() != null) dialog[0] = (DialogFragment) f;
            return dialog[0] != null;
        });
        return dialog[0];
    }
}
