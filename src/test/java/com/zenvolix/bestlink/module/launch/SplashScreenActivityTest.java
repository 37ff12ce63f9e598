package com.zenvolix.bestlink.module.launch;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher checks the app's expiry date with the server and stops at the expiry dialog. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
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
    public void expiredAppShowsTheExpiryDialog() throws Exception {
        SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        DialogFragment[] dialog = {null};
        AppTestKit.await("expiry dialog", () -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (f instanceof DialogFragment && f.getView() != null) dialog[0] = (DialogFragment) f;
            return dialog[0] != null;
        });
        TextView message = dialog[0].requireView().findViewById(R.id.message);
        assertEquals(activity.getString(R.string.app_is_expired), message.getText().toString());
    }
}
