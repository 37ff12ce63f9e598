/*
 * Checks that, once an A watch is bound, a notification posted on the phone is passed to the watch
 * only for an app whose switch is on in the watch's message settings. The test first grants
 * notification-listener access and turns WeChat on through the real settings screens. It then
 * hands notifications straight to PushNotificationService and compares what YCWatch reports for
 * appSengMessageToDevice. bind is public and static so that the settings tests reuse the same
 * starting link: stored A settings reset, one watch advertised and registered on the server, and
 * ASeriesBleService started and awaited.
 */
package com.zenvolix.bestlink.module.connect.aSeries;

import static com.zenvolix.bestlink.AppTestKit.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.yucheng.ycbtsdk.YCWatch;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.entity.ASeriesDeviceSettings;
import com.zenvolix.bestlink.entity.PlatformSupportDevice;
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV;
import com.zenvolix.bestlink.module.connect.BaseService;
import com.zenvolix.bestlink.push.PushNotificationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** With the A watch linked, the phone's notifications reach it for the apps whose switch is on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class ASeriesBleServiceTest {
    /**
     * Used in three places that must agree: the advertised watch, the device JSON in bind, and so
     * the link the service makes.
     */
    static final String MAC = "C1:00:00:00:00:1A";
    private AppTestKit kit;

    @Before
    public void setUp() throws Exception {
        kit = new AppTestKit();
        kit.signIn();
        bind(kit);
    }

    @After
    public void tearDown() {
        kit.stop();
    }

    @Test
    public void notificationReachesTheWatchOnlyWhenItsSwitchIsOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The user gave the app notification access, and switches WeChat on in the watch's message settings.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                "com.zenvolix.bestlink/com.zenvolix.bestlink.push.PushNotificationService");
        // Each test builds a fresh settings activity. Its menu rows appear only after loading, so
        // every row lookup is awaited before it is clicked.
        ASeriesDeviceSettingsActivity activity = Robolectric.buildActivity(ASeriesDeviceSettingsActivity.class).setup().get();
        String title = activity.getString(R.string.message_notification);
        // Clicking straight away could hit a null row and throw. The await polls until the titled
        // row exists.
        AppTestKit.await("settings menu", () -> row(activity.findViewById(R.id.functionRecyclerView), title) != null);
        row(activity.findViewById(R.id.functionRecyclerView), title).performClick();
        // The WeChat row is searched for inside the social settings fragment's view. screen
        // returns null until that fragment has a view, so both checks are polled together.
        AppTestKit.await("message settings", () -> screen(activity) != null
                && row(screen(activity).findViewById(R.id.recyclerView), activity.getString(R.string.wechat)) != null);
        row(screen(activity).findViewById(R.id.recyclerView), activity.getString(R.string.wechat)).findViewById(R.id.functionToggle).performClick();

        // setupService creates the listener directly, and the test calls onNotificationPosted
        // itself where the system normally would.
        PushNotificationService listener = Robolectric.setupService(PushNotificationService.class);
        listener.onNotificationPosted(notification("com.tencent.mm", "Mum", "Dinner at seven"));
        // The WeChat package com.tencent.mm is the one switched on, so its title and text reach
        // the watch after the leading 3 the assertion expects.
        assertEquals(Arrays.asList(3, "Mum", "Dinner at seven"), YCWatch.written("appSengMessageToDevice"));
        listener.onNotificationPosted(notification("com.tencent.mobileqq", "Bob", "Are you there?")); // QQ is off
        // The same assertion is repeated unchanged. The QQ switch was never turned on, so the QQ
        // notification must leave the recorded write as it was.
        assertEquals(Arrays.asList(3, "Mum", "Dinner at seven"), YCWatch.written("appSengMessageToDevice"));
    }

    /** A notification another app posted, as the system hands it to the listener. */
    private static StatusBarNotification notification(String pkg, String title, String text) {
        // Notification.Builder takes a channel id, here "chat". The title and text set here are
        // what the watch write is expected to carry.
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "chat")
                .setContentTitle(title).setContentText(text).setSmallIcon(android.R.drawable.sym_def_app_icon).build();
        // The package name fills both package fields. The id is 1, the uid 10001 and the post time
        // is now, for the current user.
        return new StatusBarNotification(pkg, pkg, 1, null, 10001, 0, n, Process.myUserHandle(), null, System.currentTimeMillis());
    }

    /**
     * Returns the social settings fragment's root view once it has one, and null otherwise, so
     * await conditions keep retrying until the screen is up.
     */
    private static View screen(ASeriesDeviceSettingsActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof ASeriesSocialSettingFragment && f.getView() != null) return f.getView();
        return null;
    }

    /**
     * A fresh A watch near the phone, bound as the connecting screen binds it (link service action 13); the app's stored
     * A settings are those of a new install.
     */
    public static void bind(AppTestKit kit) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppTestKit.bluetoothOn();
        // The connecting state is process-wide. Clearing it keeps the final await from passing on
        // a value left by an earlier test.
        BaseService.Companion.getLiveConnectingDeviceState().setValue(null); // a fresh process: no link yet
        // Stored A settings start from a new ASeriesDeviceSettings, so no switch or setting
        // carries over between tests.
        DeviceConfigMMKV.INSTANCE.setASettings(new ASeriesDeviceSettings());
        YCWatch.reset();
        YCWatch.advertise(MAC, "A1-001A", -50);
        // The server's device record uses the same duid, product and model as the device passed to
        // the service below.
        kit.server.load("devices", "{\"duid\":\"a1-duid\",\"product\":\"bestlink-a\",\"deviceAlias\":\"A1\",\"deviceModel\":\"A1\",\"protocolMode\":1}");
        PlatformSupportDevice device = new Gson().fromJson("{\"duid\":\"a1-duid\",\"deviceDuid\":\"a1-duid\",\"product\":\"bestlink-a\","
                + "\"deviceAlias\":\"A1\",\"deviceModel\":\"A1\",\"protocolMode\":1,\"mac\":\"" + MAC + "\",\"name\":\"A1-001A\"}", PlatformSupportDevice.class);
        // connectDeviceService only queues a start of the service. Robolectric does not run it, so
        // the next line fetches that intent with getNextStartedService and runs create and
        // startCommand on it.
        ASeriesBleService.Companion.connectDeviceService(device);
        Robolectric.buildService(ASeriesBleService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Waits until the shared connecting state holds 139, the value these tests treat as the
        // watch being ready.
        AppTestKit.await("watch ready", () -> Integer.valueOf(139).equals(BaseService.Companion.getLiveConnectingDeviceState().getValue()));
    }
}
