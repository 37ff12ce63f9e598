/*
 * Feeds one posted phone notification straight to the listener service and checks what a bound S
 * watch receives. SSeriesTestKit signs in, finds a watch in range and binds it. The test builds
 * the service, calls onNotificationPosted with a notification from another app's package, then
 * waits for the watch's message list to fill. It expects the first entry to be title, null, text.
 */
package com.zenvolix.bestlink.push;

import static org.junit.Assert.assertArrayEquals;

import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import app.standin.SWatch;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.module.connect.sSeries.SSeriesTestKit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A phone notification read by the listener service reaches a ready S watch. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationServiceTest {
    private AppTestKit kit;

    @Before
    public void setUp() throws Exception {
        // The kit comes from SSeriesTestKit signed in, and the same helper stops it in tearDown.
        kit = SSeriesTestKit.signedIn();
    }

    @After
    public void tearDown() throws Exception {
        SSeriesTestKit.stop(kit);
    }

    @Test
    public void messageReachesAReadySWatch() throws Exception {
        SWatch watch = SSeriesTestKit.watchInRange();
        SSeriesTestKit.bind(watch);
        // Only the title and text of this notification are checked on the watch.
        Notification message = new Notification.Builder(RuntimeEnvironment.getApplication(), "high")
                .setContentTitle("Anna").setContentText("See you at six").build();
        // As the system hands the listener a WhatsApp message once notification access is on.
        Robolectric.buildService(PushNotificationService.class).create().get().onNotificationPosted(new StatusBarNotification(
                "com.whatsapp", "com.whatsapp", 7, null, 10123, 0, message, Process.myUserHandle(), null, System.currentTimeMillis()));
        // Forwarding to the watch happens after onNotificationPosted returns, so the test waits
        // until the watch holds any message.
        AppTestKit.await("message on the watch", () -> !watch.messages().isEmpty());
        // The watch entry is title, then a second slot expected to be null for this notification,
        // then the text.
        assertArrayEquals(new String[]{"Anna", null, "See you at six"}, watch.messages().get(0));
    }
}
