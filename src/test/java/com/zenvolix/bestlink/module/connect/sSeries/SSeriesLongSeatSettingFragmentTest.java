/*
 * A Robolectric test that binds a simulated watch, opens the S-series settings hub, moves to the
 * sedentary reminder screen, turns the reminder on and saves. It then checks the sedentary payload
 * the watch received. Setup does the binding inline: sign-in, Bluetooth permissions, an enabled
 * adapter, an attached watch with a battery level, cleared device config, and the link service
 * started with the device. Setup then waits for connecting state 139 before the test runs.
 */
package com.zenvolix.bestlink.module.connect.sSeries;

import static com.zenvolix.bestlink.AppTestKit.row;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.standin.SWatch;
import com.google.gson.Gson;
import com.talbeto.sdk.TGCommandManager;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.entity.PlatformSupportDevice;
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV;
import com.zenvolix.bestlink.module.connect.BaseService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The S-series sedentary reminder screen sends the switch, window and interval to the watch on Save. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class SSeriesLongSeatSettingFragmentTest {
    /**
     * The same MAC is used for the simulated watch and in the device JSON, so the service's bind
     * targets this watch.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:09";
    private AppTestKit kit;
    private SWatch watch;

    @Before
    public void setUp() throws Exception {
        kit = new AppTestKit();
        kit.signIn();
        Application app = RuntimeEnvironment.getApplication();
        // From Android 12, scanning and connecting need these runtime permissions, so they are
        // granted before the service starts.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        watch = new SWatch(MAC, "TE WATCH S1");
        watch.setBattery(80); // it answers the battery reads the bind and the settings screen send
        watch.attach();
        // Clearing the stored device config keeps an earlier test's saved device from affecting
        // this bind.
        DeviceConfigMMKV.INSTANCE.clearConfig();
        // Gson builds the device the way it would come from server JSON; its mac field must match
        // the watch's address.
        PlatformSupportDevice device = new Gson().fromJson("{\"deviceDuid\":\"dev-s1\",\"product\":\"bestlink-s\",\"alias\":\"bestlink-s\",\"name\":\"TE WATCH S1\",\"mac\":\"" + MAC + "\"}", PlatformSupportDevice.class);
        // Bound as the scan screen binds it: the link service runs action 13 with the device.
        Intent bind = new Intent(app, SSeriesBleService.class).putExtra("operateAction", 13).putExtra("arg1", device);
        // startCommand takes flags 0 and start id 1, as for a first start.
        Robolectric.buildService(SSeriesBleService.class, bind).create().startCommand(0, 1);
        // Integer.valueOf(139).equals avoids a NullPointerException while the LiveData value is
        // still null.
        AppTestKit.await("watch bound", () -> Integer.valueOf(139).equals(BaseService.Companion.getLiveConnectingDeviceState().getValue()));
    }

    @After
    public void tearDown() {
        kit.stop();
    }

    @Test
    public void saveSendsSedentaryConfigToTheWatch() throws Exception {
        SSeriesDeviceSettingsActivity activity = Robolectric.buildActivity(SSeriesDeviceSettingsActivity.class).setup().get();
        RecyclerView menu = activity.findViewById(R.id.functionRecyclerView);
        String item = activity.getString(R.string.sedentary_remind);
        // The menu fills asynchronously, and row returns null until a row with that title exists.
        AppTestKit.await("menu shown", () -> row(menu, item) != null);
        row(menu, item).performClick();
        AppTestKit.await("sedentary screen", () -> activity.findViewById(R.id.saveSetting) != null);
        View screen = null; // the settings list rows hold functionToggle ids too
        // Only fragments of the sedentary screen are searched, which keeps out the hub rows that
        // share the toggle id.
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof SSeriesLongSeatSettingFragment) screen = f.requireView();
        // A single click turns the reminder on, which produces the leading 1, 0 in the payload;
        // the window and interval keep their defaults.
        screen.findViewById(R.id.functionToggle).performClick();
        screen.findViewById(R.id.saveSetting).performClick();
        AppTestKit.await("sedentary config sent", () -> watch.written(TGCommandManager.SETTING, TGCommandManager.SEDENTARY) != null);
        // The 22 bytes hold eleven values, each stored low byte first; for example, 50, 0 reads as
        // 50.
        byte[] p = watch.written(TGCommandManager.SETTING, TGCommandManager.SEDENTARY);
        // on, 09:00-23:00, noon off 13:00-14:00, every 50 minutes (the defaults), 16-bit little-endian
        assertArrayEquals(new byte[]{1, 0, 9, 0, 0, 0, 23, 0, 0, 0, 0, 0, 13, 0, 0, 0, 14, 0, 0, 0, 50, 0},
                p);
    }
}
