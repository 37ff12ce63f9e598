/*
 * Simulates the push service delivering messages to the app as broadcasts and follows each one to
 * the screen it opens. push() sends the push-message action to this package with title, content
 * and a JSON custom_content. After the main looper runs, the test reads the posted notifications
 * and fires a notification's content intent as a tap. The first test expects a blood pressure push
 * to open the blood pressure summary with a reading uploaded beforehand. The second posts an
 * article push and, a minute later, a questionnaire push. It checks that the article's
 * notification still opens its own page.
 */
package com.zenvolix.bestlink.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.mmkv.AppConfigMMKV;
import com.zenvolix.bestlink.module.data.bp.BloodPressureDataSummaryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/** A pushed message becomes a notification; tapping it opens the screen the message names. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {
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

    @Test
    public void bloodPressurePushOpensTheBloodPressureSummary() throws Exception {
        // A blood pressure reading from ten minutes ago (600_000 ms) is stored first, so the
        // summary opened later has data. Its value1, 146, is the figure checked on screen at the
        // end.
        app.call("POST", "/measure/upload", "{\"value1\":146,\"value2\":92,\"measureItemType\":\"bp\",\"measureMode\":2,\"recordTime\":"
                + (System.currentTimeMillis() - 600_000) + ",\"uid\":\"" + app.user.getUid() + "\"}");
        // Notifications are switched on in the app's config before any push.
        AppConfigMMKV.INSTANCE.setNotificationToggle(true);
        Application context = RuntimeEnvironment.getApplication();
        push("Blood pressure alert", "Your last reading was high",
                "{\"pushType\":4,\"intParam1\":4}");
        // Runs the queued main-thread work, so the broadcast is handled and the notification
        // posted before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Blood pressure alert", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Sending the content intent stands in for tapping the notification. The activity it
        // starts is taken from the application's shadow.
        shown.get(0).contentIntent.send();
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(BloodPressureDataSummaryActivity.class.getName(), opened.getComponent().getClassName());
        BloodPressureDataSummaryActivity activity = Robolectric.buildActivity(BloodPressureDataSummaryActivity.class, opened).setup().get();
        RecyclerView list = activity.findViewById(R.id.bpModuleList);
        // The list fills only after its data loads. The first row's first figure must be the
        // reading uploaded above.
        AppTestKit.await("latest reading", () -> list.getChildCount() >= 2);
        assertEquals("146", ((TextView) list.getChildAt(0).findViewById(R.id.subModuleData1)).getText().toString());
    }

    @Test
    public void anArticlePushStillOpensItsArticleAfterAQuestionnairePush() throws Exception {
        AppConfigMMKV.INSTANCE.setNotificationToggle(true);
        Application context = RuntimeEnvironment.getApplication();
        push("New article", "Sleep better tonight",
                "{\"pushType\":1,\"intParam1\":0,\"stringParam2\":\"a1\"}");
        // Advances the main looper's clock by a minute, so the questionnaire push comes a minute
        // after the article push.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // A questionnaire push a minute later also opens the web page screen.
        push("New questionnaire", "Tell us how you feel",
                "{\"pushType\":5,\"longParam1\":7}");
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Both notifications remain, so the article is picked by its title rather than by
        // position.
        assertEquals(2, shown.size());
        Notification article = shown.stream()
                .filter(n -> "New article".equals(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())).findFirst().get();
        article.contentIntent.send();
        Intent opened = shadowOf(context).getNextStartedActivity();
        // The page address must end with the article's id a1, taken from stringParam2. This shows
        // the later questionnaire push did not change what the article's notification opens.
        assertEquals("https://m.vendor.example/#/pages/newsDetail/newsDetail?type=1&duid=a1", opened.getStringExtra("arg1"));
    }

    /** The push service hands the app a message, as it does for one from the server. */
    private static void push(String title, String content, String custom) {
        // Limited to this app's package so the app's own receiver gets the broadcast. It carries
        // the message's title, content and the JSON in custom_content.
        Application context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).setPackage(context.getPackageName())
                .putExtra("title", title).putExtra("content", content).putExtra("custom_content", custom));
    }
}
