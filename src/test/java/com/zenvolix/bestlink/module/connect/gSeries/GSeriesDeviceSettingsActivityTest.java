package com.zenvolix.bestlink.module.connect.gSeries;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.entity.PlatformSupportDevice;
import com.zenvolix.bestlink.module.connect.BaseService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.standin.GWatch;

/** A setting changed on the G settings screen is written to the connected watch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class GSeriesDeviceSettingsActivityTest {
    private AppTestKit kit;
    private GWatch watch;

    @Before
    public void setUp() throws Exception {
        kit = new AppTestKit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        kit.signIn();
        watch = GWatch.reset();
        String catalogue = "{\"duid\":\"g1-duid\",\"product\":\"bestlink-g\",\"deviceAlias\":\"G1\",\"deviceModel\":\"G1\"}";
        kit.server.load("devices", catalogue);
        PlatformSupportDevice device = new Gson().fromJson(catalogue, PlatformSupportDevice.class);
        device.setDeviceDuid("g1-duid");
        device.setMac(watch.mac);
        device.setName(watch.name);
        device.setPassword("0000");
        GSeriesBleService.Companion.connectDeviceService(device, false);
        Robolectric.buildService(GSeriesBleService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        AppTestKit.await("watch connected", () -> Integer.valueOf(139).equals(BaseService.Companion.getLiveConnectingDeviceState().getValue()));
    }

    @After
    public void tearDown() {
        kit.stop();
    }

    @Test
    public void lowPowerModeIsWrittenToTheWatch() throws Exception {
        GSeriesDeviceSettingsActivity activity = Robolectric.buildActivity(GSeriesDeviceSettingsActivity.class).setup().get();
        String title = activity.getString(R.string.low_power_mode);
        AppTestKit.await("settings menu", () -> row(activity.findViewById(R.id.functionRecyclerView), title) != null);
        row(activity.findViewById(R.id.functionRecyclerView), title).performClick();
        AppTestKit.await("low power screen", () -> lowPower(activity) != null);
        lowPower(activity).requireView().findViewById(R.id.functionToggle).performClick();
        AppTestKit.await("written to the watch", () -> watch.lowPower == 1);
        assertEquals(1, watch.lowPower);
    }

    private static GSeriesLowPowerFragment lowPower(GSeriesDeviceSettingsActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof GSeriesLowPowerFragment && f.getView() != null) return (GSeriesLowPowerFragment) f;
        return null;
    }

    private static View row(RecyclerView list, String text) {
        if (list == null) return null;
        for (int i = 0; i < list.getChildCount(); i++) if (has(list.getChildAt(i), text)) return list.getChildAt(i);
        return null;
    }

    private static boolean has(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (has(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
}
