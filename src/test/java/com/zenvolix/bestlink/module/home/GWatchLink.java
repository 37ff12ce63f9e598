package com.zenvolix.bestlink.module.home;

import static org.robolectric.Shadows.shadowOf;

import com.google.gson.Gson;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.entity.PlatformSupportDevice;
import com.zenvolix.bestlink.module.connect.BaseService;
import com.zenvolix.bestlink.module.connect.gSeries.GSeriesBleService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.standin.GWatch;

/** A fresh G watch stand-in linked as the user's device (state 139), through the G link service as the app starts it. */
public final class GWatchLink {
    public final GWatch watch = GWatch.reset();
    /** The link service instance; intents the app starts for it later are handed to it. */
    public final ServiceController<GSeriesBleService> service;

    public GWatchLink(AppTestKit app) throws Exception {
        AppTestKit.bluetoothOn();
        String catalogue = "{\"duid\":\"g1-duid\",\"product\":\"bestlink-g\",\"deviceAlias\":\"G1\",\"deviceModel\":\"G1\"}";
        app.server.load("devices", catalogue);
        PlatformSupportDevice device = new Gson().fromJson(catalogue, PlatformSupportDevice.class);
        device.setDeviceDuid("g1-duid");
        device.setMac(watch.mac);
        device.setName(watch.name);
        device.setPassword("0000");
        GSeriesBleService.Companion.connectDeviceService(device, false);
        service = Robolectric.buildService(GSeriesBleService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        AppTestKit.await("watch connected", () -> Integer.valueOf(139).equals(BaseService.Companion.getLiveConnectingDeviceState().getValue()));
    }
}
