/*
 * Robolectric tests that drive the SDK through TGAPI against an SWatch created with a fixed MAC.
 * setUp grants the Bluetooth permissions, turns the adapter on and builds the API. Each test seeds
 * the watch, calls connect and then issues commands through call. call wraps a command's Callback
 * so that success, a null success or a failure all end up in one AtomicReference. await polls that
 * reference while advancing the main looper, so callbacks posted there get delivered.
 */
package com.talbeto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import app.standin.SWatch;
import com.talbeto.sdk.bean.TGBatteryInfo;
import com.talbeto.sdk.bean.TGHeartRateData;
import com.talbeto.sdk.bean.TGSleepData;
import com.talbeto.sdk.bean.TGStepData;
import com.talbeto.sdk.exception.NotConnectException;
import com.talbeto.sdk.exception.TimeoutException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

/** The S-series SDK as the app drives it: TGAPI -> dispatcher -> commands -> frames -> BleConnection -> a watch. */
@RunWith(RobolectricTestRunner.class)
public class SSeriesSdkTest {
    /**
     * The watch is created with this address, and connect both dials it and expects it back in
     * onReady.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private Application app;
    private SWatch watch;
    private TGAPI api;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        watch = new SWatch(MAC, "TE WATCH S1");
        watch.attach();
        api = new TGAPI.Builder(app).build();
    }

    private void connect() throws Exception {
        AtomicReference<String> ready = new AtomicReference<>();
        // Stores either "name/address" from onReady or "error code" from onError. Whichever
        // arrives first ends await, and the assertion below then rejects an error.
        api.addConnectionCallback(new Connection.Callback() {
            public void onError(int code) { ready.set("error " + code); }
            public void onReady(String name, String address) { ready.set(name + "/" + address); }
            public void onConnectionStateChange(int state) { }
        });
        assertTrue(api.connect(MAC));
        // Runs two seconds of main-looper work so that the connection steps posted there can go
        // ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(ready);
        assertEquals("TE WATCH S1/" + MAC, ready.get());
    }

    /**
     * A null success is stored as "done" and a failure as its Throwable, so every outcome is
     * non-null and ends await's loop.
     */
    private static <T> Callback<T> into(AtomicReference<Object> result) {
        return new Callback<T>() {
            public void onSuccess(T value) { result.set(value == null ? "done" : value); }
            public void onFailure(Throwable error) { result.set(error); }
        };
    }

    /**
     * Waits up to 45 s of wall-clock time. Each pass advances the main looper by 10 ms and sleeps
     * 5 ms so that work on other threads can progress.
     */
    private static Object await(AtomicReference<?> result) throws Exception {
        long end = System.currentTimeMillis() + 45000;
        while (result.get() == null) {
            if (System.currentTimeMillis() > end) fail("no answer");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        return result.get();
    }

    private Object call(java.util.function.Consumer<Callback<Object>> command) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        command.accept(into(result));
        return await(result);
    }

    /**
     * A raw cast that lets one Callback<Object> be passed to SDK methods whose callbacks are typed
     * to specific beans.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Callback cb(Callback<Object> c) { return c; }

    @Test
    public void batteryAndClock() throws Exception {
        // The battery level is set before connecting, so the watch can answer the first
        // getBatteryInfo.
        watch.setBattery(80);
        connect();
        TGCommandManager manager = api.getCommandManager();
        assertEquals(80, ((TGBatteryInfo) call(c -> manager.getBatteryInfo(cb(c)))).getLevel());
        // syncTime succeeds with no value, which into records as "done". The watch clock is then
        // expected to be in the current year.
        assertEquals("done", call(c -> manager.syncTime(cb(c))));
        Calendar watchTime = Calendar.getInstance();
        watchTime.setTime(watch.time());
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), watchTime.get(Calendar.YEAR));
    }

    @Test
    public void stepsSleepAndHeartRateSync() throws Exception {
        TGStepData steps = new TGStepData();
        steps.setDate(new Date());
        steps.setMinuteOffset(60);
        ArrayList<TGStepData.ItemBean> items = new ArrayList<>();
        // Three items with step counts 100, 101 and 102 and active times 1, 2 and 3. The
        // assertions below check the last item and the minute offset.
        for (int i = 0; i < 3; i++) {
            TGStepData.ItemBean item = new TGStepData.ItemBean();
            item.setStepCount(100 + i);
            item.setCalories(7);
            item.setDistance(70);
            item.setActiveTime(i + 1);
            items.add(item);
        }
        steps.setItems(items);
        watch.addSteps(steps);
        TGSleepData sleep = new TGSleepData();
        sleep.setDate(new Date());
        sleep.setTotalMinute(480);
        sleep.setDeepMinute(100);
        TGSleepData.ItemBean phase = new TGSleepData.ItemBean();
        phase.setStatus(2);
        phase.setDuration(30);
        // The same phase object is added twice, so the watch holds two items and two must come
        // back.
        sleep.setItems(new ArrayList<>(Arrays.asList(phase, phase)));
        watch.addSleep(sleep);
        TGHeartRateData heart = new TGHeartRateData();
        heart.setDate(new Date());
        // The second reading, built with 10 and 80, must come back with offset 10 and data 80.
        heart.setItems(new ArrayList<>(Arrays.asList(new TGHeartRateData.ItemBean(5, 70), new TGHeartRateData.ItemBean(10, 80))));
        watch.addHeartRate(heart);
        connect();
        TGCommandManager manager = api.getCommandManager();

        TGStepData gotSteps = (TGStepData) call(c -> manager.beginSyncStep(false, cb(c)));
        assertEquals(3, gotSteps.getItems().size());
        assertEquals(102, gotSteps.getItems().get(2).getStepCount());
        assertEquals(3, gotSteps.getItems().get(2).getActiveTime());
        assertEquals(60, gotSteps.getMinuteOffset());
        TGSleepData gotSleep = (TGSleepData) call(c -> manager.beginSyncSleep(false, cb(c)));
        assertEquals(480, gotSleep.getTotalMinute());
        assertEquals(2, gotSleep.getItems().size());
        TGHeartRateData gotHeart = (TGHeartRateData) call(c -> manager.beginSyncHeartRate(false, cb(c)));
        assertEquals(80, gotHeart.getItems().get(1).getData());
        assertEquals(10, gotHeart.getItems().get(1).getOffset());
    }

    @Test
    public void stepDistanceOfTwoKilometresOrMoreSyncsPositive() throws Exception {
        TGStepData steps = new TGStepData();
        steps.setDate(new Date());
        TGStepData.ItemBean item = new TGStepData.ItemBean();
        item.setStepCount(3000);
        item.setDistance(2500); // its high byte is 0x9c, above 0x7f
        steps.setItems(new ArrayList<>(Arrays.asList(item)));
        watch.addSteps(steps);
        connect();

        TGStepData got = (TGStepData) call(c -> api.getCommandManager().beginSyncStep(false, cb(c)));
        // A distance of 2500 must come back as 2500, not as a negative number.
        assertEquals(2500, got.getItems().get(0).getDistance());
    }

    @Test
    public void commandWithoutLinkFailsNotConnected() throws Exception {
        // With no connect call, the command fails through onFailure with NotConnectException.
        assertTrue(call(c -> api.getCommandManager().getBatteryInfo(cb(c))) instanceof NotConnectException);
    }

    @Test
    public void unansweredCommandTimesOut() throws Exception {
        connect(); // the watch has no battery reading, so it never answers
        // The failure must arrive as a TimeoutException within await's 45 s limit.
        assertTrue(call(c -> api.getCommandManager().getBatteryInfo(cb(c))) instanceof TimeoutException);
    }
}
