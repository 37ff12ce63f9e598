package com.zenvolix.bestlink.module.connect.gSeries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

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

import app.standin.GWatch;

/** The G link service connects to the G watch in range, checks its password, and saves it as the user's device. */
@RunWith(RobolectricTestRunner.class)
public class GSeriesBleServiceTest {
    private AppTestKit kit;

    @Before
    public void setUp() throws Exception {
        kit = new AppTestKit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        kit.stop();
    }

    @Test
    public void connectsToTheWatchAndSavesIt() throws Exception {
        User user = kit.signIn();
        GWatch watch = GWatch.reset();
        String catalogue = "{\"duid\":\"g1-duid\",\"product\":\"bestlink-g\",\"deviceAlias\":\"G1\",\"deviceModel\":\"G1\"}";
        kit.server.load("devices", catalogue);
        PlatformSupportDevice device = new Gson().fromJson(catalogue, PlatformSupportDevice.class);
        device.setDeviceDuid("g1-duid");
        device.setMac(watch.mac);
        device.setName(watch.name);
        device.setPassword("0000");
        GSeriesBleService.Companion.connectDeviceService(device, false);
        Intent connect = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(GSeriesBleService.class, connect).create().startCommand(0, 1);
        AppTestKit.await("connect state 139", () -> Integer.valueOf(139).equals(BaseService.Companion.getLiveConnectingDeviceState().getValue()));
        assertEquals(watch.mac, DeviceConfigMMKV.INSTANCE.getGSeriesDeviceMac());
        String list = kit.call("GET", "/user/device/getUserMatch?uid=" + user.getUid(), null).toString();
        assertTrue(list, list.contains(watch.mac));
    }
}
