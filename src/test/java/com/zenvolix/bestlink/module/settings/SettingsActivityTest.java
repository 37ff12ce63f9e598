/*
 * Covers two flows of the settings activity, each opened on the fragment named in the arg1 extra.
 * Sign-out: the test clicks the button, finds the confirm dialog among the fragments and confirms.
 * It then waits until the stored user is gone and an activity has been started. It checks that
 * this activity is the splash screen, that the server now answers 401 and that the selected family
 * is cleared. Goals: the test taps each slider to one end of its track, saves, and reads the
 * targets back from the user's basic info.
 */
package com.zenvolix.bestlink.module.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;

import com.google.android.material.slider.Slider;
import com.google.gson.JsonObject;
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

/** Signing out from the settings screen ends the session on the server, forgets the user and restarts the app; goals are saved. */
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
        // Opened on the fragment that holds the sign-out button. The second test opens the goal
        // editor instead.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("arg1", "SettingsFragment");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        AppTestKit.await("settings shown", () -> activity.findViewById(R.id.signOut) != null);
        activity.findViewById(R.id.signOut).performClick();
        // The confirm dialog counts only once its view exists, because the confirm button is
        // looked up inside that view.
        AlertDialog[] dialog = new AlertDialog[1];
        AppTestKit.await("confirm dialog", () -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (f instanceof AlertDialog && f.getView() != null) dialog[0] = (AlertDialog) f;
            return dialog[0] != null;
        });
        dialog[0].requireView().findViewById(R.id.confirm).performClick();
        // The cleared user and the restart both happen after the click, not during it, so each is
        // awaited before the assertions.
        AppTestKit.await("user cleared", () -> UserConfigMMKV.INSTANCE.getUser() == null);
        AppTestKit.await("app restarted", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);

        assertEquals(SplashScreenActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // The kit's session is now refused with code 401, which shows the server ended it. The
        // stored selected family must be gone as well.
        assertEquals(401, s.call("GET", "/user/info/getBasic", null).get("code").getAsInt());
        assertNull(UserConfigMMKV.INSTANCE.getSelectedFamilyId());
    }

    @Test
    public void goalsAreSavedToTheServer() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("arg1", "GoalSettingFragment");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        AppTestKit.await("goals shown", () -> activity.findViewById(R.id.distanceSlider) != null
                && activity.findViewById(R.id.distanceSlider).getWidth() > 0);
        // The trailing notes give the value at each chosen end. The server stores some of them
        // scaled: 3 hours comes back as 180, 3000 as 3000000 and 12 as 12000.
        tap(activity.findViewById(R.id.stepSlider), 1f);     // 22000 steps
        tap(activity.findViewById(R.id.sleepSlider), 0f);    // 3 hours
        tap(activity.findViewById(R.id.calSlider), 1f);      // 3000
        tap(activity.findViewById(R.id.distanceSlider), 1f); // 12
        activity.findViewById(R.id.confirm).performClick();
        AppTestKit.await("saved and closed", activity::isFinishing);

        JsonObject basic = s.call("GET", "/user/info/getBasic?uid=" + s.user.getUid(), null).getAsJsonObject("data");
        assertEquals(22000, basic.get("stepTarget").getAsInt());
        assertEquals(180, basic.get("sleepTarget").getAsInt());
        assertEquals(3000000, basic.get("calorieTarget").getAsInt());
        assertEquals(12000, basic.get("distanceTarget").getAsInt());
    }

    /** A finger put down and lifted at a point of the slider's track (0 = start, 1 = end). */
    private static void tap(Slider slider, float where) {
        // x lies on the track between the paddings. With a width of 600 and 50 padding on each
        // side, where = 1 gives 50 + 1 × 500 = 550, and where = 0 gives 50. y is the vertical
        // middle.
        float x = slider.getPaddingLeft() + where * (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight());
        float y = slider.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, the up 50 ms later, with no move in between.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
