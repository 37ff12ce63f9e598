/*
 * Checks that tapping a model in the supported-devices list opens the scan screen of that model's
 * series. Setup signs in, prepares scanning, and loads three models, F, A and G, into the server.
 * The tall 3000 dp screen leaves room to lay out every row for row() to find. Tapping BestLink G1
 * must show GSeriesScanFragment and start GSeriesBleService with operateAction 11 and the tapped
 * model in arg1.
 */
package com.zenvolix.bestlink.module.connect;

import static com.zenvolix.bestlink.AppTestKit.fragment;
import static com.zenvolix.bestlink.AppTestKit.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.entity.PlatformSupportDevice;
import com.zenvolix.bestlink.module.connect.gSeries.GSeriesBleService;
import com.zenvolix.bestlink.module.connect.gSeries.GSeriesScanFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The supported-models list opens the scan screen of the series of the model tapped. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class SupportedDeviceFragmentTest {
    private AppTestKit kit;

    @Before
    public void setUp() throws Exception {
        kit = new AppTestKit();
        kit.signIn();
        AppTestKit.readyToScan();
        // The F model has no deviceModel and uses protocolMode 2, while the A and G models use 1.
        kit.server.load("devices", "[{\"duid\":\"f1-duid\",\"product\":\"bestlink-f\",\"deviceName\":\"BestLink F1\",\"protocolMode\":2},"
                + "{\"duid\":\"a1-duid\",\"product\":\"bestlink-a\",\"deviceName\":\"BestLink A1\",\"deviceModel\":\"A1\",\"protocolMode\":1},"
                + "{\"duid\":\"g1-duid\",\"product\":\"bestlink-g\",\"deviceName\":\"BestLink G1\",\"deviceModel\":\"G1\",\"protocolMode\":1}]");
    }

    @After
    public void tearDown() {
        kit.stop();
    }

    @Test
    public void tappedModelOpensTheScanScreenOfItsSeries() throws Exception {
        // As AddNewDeviceActivity.bindNewDeviceManually opens it.
        AddNewDeviceActivity activity = Robolectric.buildActivity(AddNewDeviceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddNewDeviceActivity.class).putExtra("arg1", 0)).setup().get();
        RecyclerView models = activity.findViewById(R.id.deviceList);
        // Both names must be present, so the list has loaded models of more than one series before
        // the tap.
        AppTestKit.await("models listed", () -> row(models, "BestLink G1") != null && row(models, "BestLink F1") != null);
        row(models, "BestLink G1").performClick();
        AppTestKit.await("G scan screen", () -> fragment(activity, GSeriesScanFragment.class) != null);
        // The scan screen asks the G link service to scan for that model.
        Intent[] scan = new Intent[1];
        // getNextStartedService removes the intent from the queue, so it is stored on the first
        // hit.
        AppTestKit.await("scan started", () -> (scan[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        assertEquals(GSeriesBleService.class.getName(), scan[0].getComponent().getClassName());
        // The default of -1 makes a missing extra fail this check.
        assertEquals(11, scan[0].getIntExtra("operateAction", -1));
        PlatformSupportDevice model = scan[0].getParcelableExtra("arg1");
        assertEquals("bestlink-g", model.getProduct());
        // The service gets the server's G1 record itself, so its duid matches the loaded data.
        assertEquals("g1-duid", model.getDeviceDuid());
    }
}
