/*
 * Tests WelcomeActivity with guidance already shown, protocol not yet agreed, and a type 3
 * agreement loaded into the test server. The agree path waits for the agree button to become
 * enabled, checks the HTML content shows as plain text, then taps agree and saveSetting. It
 * expects the flag set, LoginActivity started and the welcome screen finishing. The disagree path
 * opens ConfirmDisagreeDialog, closes it with "read it again", and expects back to ask again,
 * leaving the flag false and the screen open.
 */
package com.zenvolix.bestlink.module.launch;

import static com.zenvolix.bestlink.AppTestKit.firstFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.mmkv.AppConfigMMKV;
import com.zenvolix.bestlink.mmkv.UserConfigMMKV;
import com.zenvolix.bestlink.module.login.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** After the guidance, agreeing to the service agreement and permission statement moves on to sign-in; disagreeing asks again. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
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
    public void agreeingToTheAgreementOpensSignIn() throws Exception {
        // The content is an HTML paragraph. The test expects the tags removed and surrounding
        // whitespace trimmed when it is shown.
        app.server.load("agreement", "{\"type\":3,\"content\":\"<p>Service agreement text</p>\"}");
        AppConfigMMKV.INSTANCE.setHasShowGuidance(true);
        AppConfigMMKV.INSTANCE.setHasAgreedProtocol(false);
        UserConfigMMKV.INSTANCE.setUser(null); // nobody signed in yet (statics outlive earlier tests)
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Presence is not enough: the button must also be enabled before it is tapped.
        AppTestKit.await("agreement shown", () -> activity.findViewById(R.id.agreeToUse) != null
                && activity.findViewById(R.id.agreeToUse).isEnabled());
        assertEquals("Service agreement text",
                ((TextView) activity.findViewById(R.id.agreementContent)).getText().toString().trim());
        activity.findViewById(R.id.agreeToUse).performClick();
        AppTestKit.await("permission statement", () -> activity.findViewById(R.id.saveSetting) != null);
        activity.findViewById(R.id.saveSetting).performClick();
        // Runs pending main-looper tasks so the flag write and the activity start happen before
        // the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AppConfigMMKV.INSTANCE.getHasAgreedProtocol());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void disagreeAndBackAskToConfirm() throws Exception {
        app.server.load("agreement", "{\"type\":3,\"content\":\"<p>Service agreement text</p>\"}");
        AppConfigMMKV.INSTANCE.setHasShowGuidance(true);
        AppConfigMMKV.INSTANCE.setHasAgreedProtocol(false);
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        AppTestKit.await("agreement shown", () -> activity.findViewById(R.id.quitApp) != null);
        activity.findViewById(R.id.quitApp).performClick();
        // checkProtocol here is the dialog's own button, not the login screen's checkbox with the
        // same id.
        confirmDisagreeDialog(activity).requireView().findViewById(R.id.checkProtocol).performClick(); // "read it again"
        AppTestKit.await("dialog closed", () -> firstFragment(activity, ConfirmDisagreeDialog.class) == null);
        // Back after the dialog closed must open it again rather than leave the screen.
        activity.onBackPressed();
        confirmDisagreeDialog(activity);

        // Neither disagreeing nor back may set the agreed flag.
        assertFalse(AppConfigMMKV.INSTANCE.getHasAgreedProtocol());
        assertFalse(activity.isFinishing());
    }

    /**
     * Waits for the dialog, then looks it up once more to return it.
     */
    private static ConfirmDisagreeDialog confirmDisagreeDialog(WelcomeActivity activity) throws Exception {
        AppTestKit.await("disagree dialog", () -> firstFragment(activity, ConfirmDisagreeDialog.class) != null);
        return firstFragment(activity, ConfirmDisagreeDialog.class);
    }
}
