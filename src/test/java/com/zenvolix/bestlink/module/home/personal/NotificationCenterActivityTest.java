/*
 * Runs the notification centre end to end against the test server. setUp signs in and loads two
 * system messages for that user. The test opens the centre and waits for its first row to show a
 * count of 2, then taps into the system list. There it reads the "Tip" message, clears everything
 * through the app bar's right button and a confirm dialog, and goes back with the left button.
 * After each step it checks both the screen and the server's own answer, so a change that only
 * updates the view, or only the server, fails.
 */
package com.zenvolix.bestlink.module.home.personal;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.module.home.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The notification centre: a system message read on its list, then all cleared, and the centre's count follows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class NotificationCenterActivityTest {
    private AppTestKit app;

    @Before
    public void setUp() throws Exception {
        app = new AppTestKit();
        app.signIn();
        String uid = app.user.getUid();
        // Both messages carry the signed-in uid, so both belong to this user and the centre has
        // two to count. Their createTime values differ by a day, giving them a distinct order.
        app.server.load("systemMessages", "[{\"uid\":\"" + uid + "\",\"title\":\"Welcome\",\"content\":\"Hello\",\"createTime\":\"2026-01-02 10:00:00\"},"
                + "{\"uid\":\"" + uid + "\",\"title\":\"Tip\",\"content\":\"Drink water\",\"createTime\":\"2026-01-03 10:00:00\"}]");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void markReadAndClearAll() throws Exception {
        NotificationCenterActivity activity = Robolectric.buildActivity(NotificationCenterActivity.class).setup().get();
        AppTestKit.await("centre", () -> AppTestKit.fragment(activity, NotificationCenterFragment.class) != null);
        View centre = AppTestKit.fragment(activity, NotificationCenterFragment.class).requireView();
        RecyclerView rows = centre.findViewById(R.id.notificationList);
        // The centre row's unreadDot is a TextView holding the count as text, so the check
        // compares "2" with its text rather than its visibility. Requiring exactly two children
        // also waits out the list's first empty draw.
        AppTestKit.await("two unread", () -> rows.getChildCount() == 2 && "2".contentEquals(((TextView) rows.getChildAt(0).findViewById(R.id.unreadDot)).getText()));
        rows.getChildAt(0).performClick();

        AppTestKit.await("system list", () -> AppTestKit.fragment(activity, SystemNotificationFragment.class) != null);
        View system = AppTestKit.fragment(activity, SystemNotificationFragment.class).requireView();
        RecyclerView messages = system.findViewById(R.id.notificationList);
        // Message rows are matched by their shown text: the title between corner brackets,
        // followed by the content. A change to that format breaks every lookup here.
        AppTestKit.await("messages", () -> Screens.row(messages, "\u300cTip\u300dDrink water") != null);
        Screens.settle(); // the list loads twice as it opens
        // The row is looked up again after settling, because the second load can rebind the list
        // and leave the view found above stale.
        View tip = Screens.row(messages, "\u300cTip\u300dDrink water");
        assertEquals(View.VISIBLE, tip.findViewById(R.id.unreadDot).getVisibility());
        tip.performClick();
        AppTestKit.await("read", () -> {
            View row = Screens.row(messages, "\u300cTip\u300dDrink water");
            return row != null && row.findViewById(R.id.unreadDot).getVisibility() == View.GONE;
        });
        // Reading one of two unread messages must bring the server's unread count from 2 to 1.
        // This confirms the tap is sent to the server and not only hidden on screen.
        assertEquals(1, app.call("GET", "/sys/message/app/user/count/unread/message", null).get("data").getAsInt());

        system.findViewById(R.id.collapseAppBarRightButton).performClick();
        AppTestKit.await("confirm dialog", () -> Screens.dialog(activity) != null);
        Screens.dialog(activity).requireView().findViewById(R.id.confirm).performClick();
        AppTestKit.await("list cleared", () -> Screens.row(messages, "\u300cWelcome\u300dHello") == null);
        // Clearing must empty the server's list as well, not just the RecyclerView. The list
        // endpoint's data array has to be size 0.
        assertEquals(0, app.call("GET", "/sys/message/app/user/list/message", null).getAsJsonArray("data").size());

        system.findViewById(R.id.collapseAppBarLeftButton).performClick();
        String none = activity.getString(R.string.no_content_yet);
        // The centre is checked through the `rows` reference taken before the system list opened.
        // So the same RecyclerView must stay in place and be refreshed on return, showing the
        // no-content text in its first row.
        AppTestKit.await("centre refreshed", () -> AppTestKit.fragment(activity, SystemNotificationFragment.class) == null
                && none.contentEquals(((TextView) rows.getChildAt(0).findViewById(R.id.notificationContent)).getText()));
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.unreadDot).getVisibility());
    }
}
