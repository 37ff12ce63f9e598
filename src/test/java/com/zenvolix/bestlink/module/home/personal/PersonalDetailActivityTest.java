/*
 * Tests the personal details screen against the test server and a simulated G watch link, with a
 * fresh sign-in per test. row() waits until a row with a given label appears in a given
 * RecyclerView and returns it. value() reads that row's entranceDesc text without waiting, so
 * callers wrap it in await. The tests cover saving a nickname, cancelling its dialog at once,
 * dialogs closing when the activity is recreated, and a weight picked on a ruler. That weight has
 * to reach both the server and the watch, the latter through a started service that the test runs
 * by hand.
 */
package com.zenvolix.bestlink.module.home.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.module.home.GWatchLink;
import com.zenvolix.bestlink.module.home.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Personal details: edits are saved to the server; a new weight also goes to the connected G watch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class PersonalDetailActivityTest {
    private AppTestKit app;

    @Before
    public void setUp() throws Exception {
        app = new AppTestKit();
        app.signIn();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * `list` is the RecyclerView's id and `name` the string id of the row's label. It polls until
     * a row with that label text exists, then looks it up once more to return it.
     */
    private static View row(PersonalDetailActivity activity, int list, int name) throws InterruptedException {
        RecyclerView rows = activity.findViewById(list);
        String text = activity.getString(name);
        AppTestKit.await("row " + text, () -> Screens.row(rows, text) != null);
        return Screens.row(rows, text);
    }

    /** The value a row shows, or null before the list is drawn. */
    private static String value(PersonalDetailActivity activity, int list, int name) {
        View row = Screens.row(activity.findViewById(list), activity.getString(name));
        // The text is returned as a String so callers can compare with equals. A null result lets
        // an await keep polling instead of failing.
        return row == null ? null : ((TextView) row.findViewById(R.id.entranceDesc)).getText().toString();
    }

    private double savedWeight() {
        try {
            // Reads the saved weight from the server's basic info for the signed-in uid. Checked
            // exceptions are wrapped in AssertionError so the method can be used inside an await
            // lambda.
            return app.call("GET", "/user/info/getBasic?uid=" + app.user.getUid(), null).getAsJsonObject("data").get("weight").getAsDouble();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void nicknameIsSavedToTheServer() throws Exception {
        PersonalDetailActivity activity = Robolectric.buildActivity(PersonalDetailActivity.class).setup().get();
        // "Tess" is the nickname the signed-in user starts with. Waiting for it makes sure the
        // profile has loaded before the row is tapped.
        AppTestKit.await("profile", () -> "Tess".equals(value(activity, R.id.personalInfoRecyclerView, R.string.nickname)));
        row(activity, R.id.personalInfoRecyclerView, R.string.nickname).performClick();
        AppTestKit.await("input dialog", () -> Screens.dialog(activity) != null);
        // Lets the dialog's delayed focus on its field run before the text is set.
        Screens.idle(400);
        View dialog = Screens.dialog(activity).requireView();
        ((EditText) dialog.findViewById(R.id.inputContent)).setText("Tessa");
        dialog.findViewById(R.id.confirm).performClick();
        AppTestKit.await("shown", () -> "Tessa".equals(value(activity, R.id.personalInfoRecyclerView, R.string.nickname)));
        String uid = app.user.getUid();
        // The nickname is read back through the family endpoint, with the user's own uid as both
        // the family user and the main user.
        assertEquals("Tessa", app.call("GET", "/family/getFmBasic?familyUserId=" + uid + "&mainUserId=" + uid, null)
                .getAsJsonObject("data").get("nickName").getAsString());
    }

    @Test
    public void cancellingTheNicknameDialogAtOnceClosesIt() throws Exception {
        PersonalDetailActivity activity = Robolectric.buildActivity(PersonalDetailActivity.class).setup().get();
        AppTestKit.await("profile", () -> "Tess".equals(value(activity, R.id.personalInfoRecyclerView, R.string.nickname)));
        Screens.settle(); // the profile load is done, so the tap below is all the screen does
        row(activity, R.id.personalInfoRecyclerView, R.string.nickname).performClick();
        AppTestKit.await("input dialog", () -> Screens.dialog(activity) != null); // about 100 ms after the tap
        // Cancel is tapped right after the dialog appears, before its delayed focus has run. The
        // 400 ms idle then runs that pending step, so assertNull shows the late step does not
        // leave a dialog open.
        Screens.dialog(activity).requireView().findViewById(R.id.cancel).performClick();
        Screens.idle(400); // past the dialog's delayed focus on its field

        assertNull(Screens.dialog(activity));
        assertEquals("Tess", value(activity, R.id.personalInfoRecyclerView, R.string.nickname));
    }

    /** A dialog open while the screen is rebuilt (as on a rotation) closes: its values and callback went to the old one. */
    @Test
    public void dialogsOpenWhileTheScreenIsRebuiltClose() throws Exception {
        // The controller is kept instead of the activity, because recreate() swaps in a new
        // activity and screen.get() returns whichever one is current.
        ActivityController<PersonalDetailActivity> screen = Robolectric.buildActivity(PersonalDetailActivity.class).setup();
        row(screen.get(), R.id.personalInfoRecyclerView, R.string.nickname).performClick(); // its values go to its constructor
        AppTestKit.await("input dialog", () -> Screens.dialog(screen.get()) != null);
        screen.recreate();
        Screens.idle(400);
        // The rebuilt activity's fragment manager must hold no dialog, which checks that the
        // nickname dialog was not restored.
        assertNull(Screens.dialog(screen.get()));

        // Uses the rebuilt activity, so this also shows the new screen lists its rows and opens
        // the ruler dialog normally.
        row(screen.get(), R.id.bodyInfoRecyclerView, R.string.weight).performClick(); // its values are set as fields
        AppTestKit.await("ruler", () -> Screens.dialog(screen.get()) != null);
        screen.recreate();
        Screens.idle(400);
        assertNull(Screens.dialog(screen.get()));
    }

    @Test
    public void weightIsSavedAndSentToTheConnectedWatch() throws Exception {
        // The link is made before the activity opens. The watch is therefore connected and already
        // holds the person's weight of 60 that the assert below expects.
        GWatchLink link = new GWatchLink(app);
        PersonalDetailActivity activity = Robolectric.buildActivity(PersonalDetailActivity.class).setup().get();
        row(activity, R.id.bodyInfoRecyclerView, R.string.weight).performClick();
        AppTestKit.await("ruler", () -> Screens.dialog(activity) != null);
        View ruler = Screens.dialog(activity).requireView().findViewById(R.id.rulerView);
        // One ruler step is taken as 8 dp turned into pixels. At density 1 that is 8 px, so the
        // drag below moves 5 × 8 = 40 px left, from x 300 to 260.
        float gap = 8 * ruler.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        // All three events share the same downTime t, with event times 1 s apart, which gives a
        // slow drag at y 10.
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 10, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 300 - 5 * gap, 10, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 300 - 5 * gap, 10, 0));
        Screens.dialog(activity).requireView().findViewById(R.id.confirm).performClick(); // 60 kg + 5 steps

        // Compares doubles exactly, which works because 60 plus five steps is expected to come
        // back as exactly 65.0.
        AppTestKit.await("saved", () -> savedWeight() == 65.0);
        // The sync to the watch is asked for by starting a service. peek waits without taking the
        // intent, and getNextStartedService then takes it.
        AppTestKit.await("sync started", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The default of -1 makes a missing operateAction extra fail the check instead of passing
        // silently.
        assertEquals(16, sync.getIntExtra("operateAction", -1));
        assertEquals(60, link.watch.person.getWeight()); // as sent when the watch connected
        // Robolectric records started services but does not run them, so the test passes the
        // intent to the link's service itself.
        link.service.get().onStartCommand(sync, 0, 2);
        AppTestKit.await("sent to the watch", () -> link.watch.person.getWeight() != 60);
        assertEquals(65, link.watch.person.getWeight());
    }
}
