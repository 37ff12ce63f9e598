package com.zenvolix.bestlink.module.connect.gSeries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.evmero.protocol.model.enums.EFunctionStatus;
import com.evmero.protocol.model.settings.ContentSetting;
import com.google.gson.Gson;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.entity.PlatformSupportDevice;
import com.zenvolix.bestlink.entity.User;
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV;
import com.zenvolix.bestlink.module.connect.BaseService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.standin.GWatch;

/** The G link service: it binds the G watch in range, and then links the phone and the watch (calls, find-phone, reconnect). */
@RunWith(RobolectricTestRunner.class)
public class GSeriesBleServiceTest {
    private AppTestKit kit;
    private Application app;
    private GWatch watch;

    @Before
    public void setUp() throws Exception {
        kit = new AppTestKit();
        app = RuntimeEnvironment.getApplication();
        AppTestKit.bluetoothOn();
        // The live state outlives a single test, so without this reset a 139 left by an earlier
        // test would satisfy the wait in bind before this service had linked.
        BaseService.Companion.getLiveConnectingDeviceState().setValue(null); // a fresh process: no link yet
        watch = GWatch.reset();
    }

    @After
    public void tearDown() {
        kit.stop();
    }

    @Test
    public void connectsToTheWatchAndSavesIt() throws Exception {
        User user = kit.signIn();
        bind(kit, watch);
        assertEquals(watch.mac, DeviceConfigMMKV.INSTANCE.getGSeriesDeviceMac());
        // The match list comes back as JSON text; finding the MAC in it shows the bind also
        // registered the watch for this user on the server, and passing the text as the message
        // prints it when the check fails.
        String list = kit.call("GET", "/user/device/getUserMatch?uid=" + user.getUid(), null).toString();
        assertTrue(list, list.contains(watch.mac));
    }

    @Test
    public void incomingCallIsShownOnTheWatch() throws Exception {
        kit.signIn();
        watch.social.setPhone(EFunctionStatus.SUPPORT_OPEN); // the watch's call reminder is on
        bind(kit, watch);
        // A ringing phone-state broadcast carrying the caller's number; the service must forward
        // that number as the watch's first notification.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "13800138000"));
        AppTestKit.await("call on the watch", () -> !watch.notifications.isEmpty());
        ContentSetting call = watch.notifications.get(0);
        assertEquals("13800138000", call.getContent());
    }

    @Test
    public void findPhoneFromTheWatchVibratesThePhoneForAFewSeconds() throws Exception {
        kit.signIn();
        bind(kit, watch);
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        watch.findPhone();
        AppTestKit.await("phone vibrates", () -> shadowOf(vibrator).isVibrating());
        // Advances the main looper's clock by eight seconds and runs the tasks due in that time,
        // so the vibration must stop on its own within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void reconnectsAfterTheLinkDrops() throws Exception {
        kit.signIn();
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        bind(kit, watch);
        watch.walkAway();
        // The state must reach 201 before the watch comes back, so the later wait for 139 proves a
        // new link rather than the first one still standing.
        AppTestKit.await("link lost", () -> Integer.valueOf(201).equals(BaseService.Companion.getLiveConnectingDeviceState().getValue()));
        watch.inRange = true; // back near the phone
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3)); // the service's reconnect check
        AppTestKit.await("linked again", () -> Integer.valueOf(139).equals(BaseService.Companion.getLiveConnectingDeviceState().getValue()));
        assertTrue(watch.connected && watch.authorized);
    }

    /**
     * Binds the watch as the connecting screen does (link service action 13, the model in the server's catalogue), and
     * lets the service finish the reads and set-up it sends once the watch is linked.
     */
    public static void bind(AppTestKit kit, GWatch watch) throws Exception {
        String catalogue = "{\"duid\":\"g1-duid\",\"product\":\"bestlink-g\",\"deviceAlias\":\"G1\",\"deviceModel\":\"G1\"}";
        kit.server.load("devices", catalogue);
        PlatformSupportDevice device = new Gson().fromJson(catalogue, PlatformSupportDevice.class);
        device.setDeviceDuid("g1-duid");
        device.setMac(watch.mac);
        device.setName(watch.name);
        device.setPassword("0000");
        GSeriesBleService.Companion.connectDeviceService(device, false);
        // Robolectric records started services instead of running them, so the intent that
        // connectDeviceService sent is taken from the application and the service is created and
        // started by hand.
        Intent connect = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(GSeriesBleService.class, connect).create().startCommand(0, 1);
        // Only after the linked state appears are ten seconds of main-looper time run; callers act
        // on the watch only once this returns.
        AppTestKit.await("connect state 139", () -> Integer.valueOf(139).equals(BaseService.Companion.getLiveConnectingDeviceState().getValue()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }
}
