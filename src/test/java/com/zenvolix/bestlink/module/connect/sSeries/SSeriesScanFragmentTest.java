/*
 * An end-to-end Robolectric test of adding an S-series watch. The server is loaded with one device
 * model, and the add-device screen lists it. Picking the model opens the scan screen, the found
 * watch's connect action leads to the connecting screen, and Agree binds the watch. Robolectric
 * only records services that screens start, so runStartedServices feeds the queued intents into a
 * single SSeriesBleService controller held in the fields. The test then checks the bound watch,
 * the opening of My Devices, the server's user match and the stored MAC.
 */
package com.zenvolix.bestlink.module.connect.sSeries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import app.standin.SWatch;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV;
import com.zenvolix.bestlink.module.connect.AddNewDeviceActivity;
import com.zenvolix.bestlink.module.connect.BaseService;
import com.zenvolix.bestlink.module.connect.MyDeviceActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** From the add-device screen: pick the S model, the scan finds the watch, Agree binds it and the server matches it to the user. */
@RunWith(RobolectricTestRunner.class)
public class SSeriesScanFragmentTest {
    private AppTestKit kit;
    private Application app;
    /**
     * The service is created once, from the first started intent, and reused so that later intents
     * reach the same instance.
     */
    private ServiceController<SSeriesBleService> service;
    /**
     * Counts start commands so that each one gets the next start id: 1, 2, 3 and so on.
     */
    private int starts;

    @Before
    public void setUp() throws Exception {
        kit = SSeriesTestKit.signedIn();
        app = RuntimeEnvironment.getApplication();
        AppTestKit.readyToScan();
    }

    @After
    public void tearDown() throws Exception {
        SSeriesTestKit.stop(kit);
    }

    @Test
    public void scanFindsTheWatchAndAgreeBindsIt() throws Exception {
        // The server's device list gets one model; its duid, s18-duid, must later appear in the
        // user's match.
        kit.server.load("devices", "{\"duid\":\"s18-duid\",\"product\":\"bestlink-s\",\"deviceName\":\"S18 watch\",\"deviceModel\":\"S18\",\"protocolMode\":1}");
        SWatch watch = SSeriesTestKit.watchInRange();
        // The watch advertises so that the scan can find it.
        watch.advertise(-55);
        AddNewDeviceActivity activity = Robolectric.buildActivity(AddNewDeviceActivity.class,
                new Intent(app, AddNewDeviceActivity.class).putExtra("arg1", 0)).setup().get();
        RecyclerView models = activity.findViewById(R.id.deviceList);
        // The model row is found by its deviceName text once the server's list has loaded.
        AppTestKit.await("models listed", () -> AppTestKit.row(models, "S18 watch") != null);
        AppTestKit.row(models, "S18 watch").performClick();

        runStartedServices(); // the scan screen starts the scan
        RecyclerView found = AppTestKit.firstFragment(activity, SSeriesScanFragment.class).requireView().findViewById(R.id.scanResultDeviceList);
        // Exactly one scan result is expected, the advertising watch.
        AppTestKit.await("watch found", () -> found.getChildCount() == 1);
        found.getChildAt(0).findViewById(R.id.actionConnect).performClick();
        runStartedServices(); // the scan stops (on the pick and as the scan screen closes)

        AppTestKit.await("connecting screen", () -> AppTestKit.firstFragment(activity, SSeriesConnectingFragment.class) != null);
        AppTestKit.firstFragment(activity, SSeriesConnectingFragment.class).requireView().findViewById(R.id.agreeToConnect).performClick();
        runStartedServices(); // the link service binds the watch
        AppTestKit.await("state 139", () -> Integer.valueOf(139).equals(BaseService.Companion.getLiveConnectingDeviceState().getValue()));

        assertTrue(watch.isBound());
        // Each getNextStartedActivity call removes one intent, so this poll drops other started
        // activities until MyDeviceActivity appears.
        AppTestKit.await("my devices opened", () -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && MyDeviceActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // The response's text doubles as the assertion message, so a failure shows what the server
        // returned.
        String mine = kit.call("GET", "/user/device/getUserMatch?uid=" + kit.user.getUid(), null).toString();
        assertTrue(mine, mine.contains(watch.address) && mine.contains("s18-duid"));
        assertEquals(watch.address, DeviceConfigMMKV.INSTANCE.getSSeriesDeviceMac());
    }

    /** Hands the intents the screens started to the one link service instance, in order, as the system would. */
    private void runStartedServices() throws Exception {
        // A one-element array lets the lambda store the intent it polled, since a lambda cannot
        // assign to a local variable.
        Intent[] started = new Intent[1];
        // Waits for at least one started intent, because screens may start the service after the
        // click returns.
        AppTestKit.await("service started", () -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        // Drains the queue in start order and stops when getNextStartedService returns null.
        for (; started[0] != null; started[0] = shadowOf(app).getNextStartedService()) {
            if (service == null) service = Robolectric.buildService(SSeriesBleService.class, started[0]).create();
            // withIntent swaps in each intent before its start command, and ++starts gives start
            // ids 1, 2, 3 across the whole test.
            service.withIntent(started[0]).startCommand(0, ++starts);
        }
    }
}
