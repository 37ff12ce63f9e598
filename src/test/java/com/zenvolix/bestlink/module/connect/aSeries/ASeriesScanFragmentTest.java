/*
 * Checks that scanning for an A watch with an unknown MAC asks for an activation code when the
 * user taps connect. A wrong code closes the dialog without moving on, and a code the server
 * accepts opens ASeriesConnectingFragment. The scan screen queues ASeriesBleService, which the
 * test starts by hand before the watch advertises. enterCode reopens the dialog through the row's
 * connect button on each try.
 */
package com.zenvolix.bestlink.module.connect.aSeries;

import static com.zenvolix.bestlink.AppTestKit.firstFragment;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.yucheng.ycbtsdk.YCWatch;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.basic.InputActiveCodeDialog;
import com.zenvolix.bestlink.entity.PlatformSupportDevice;
import com.zenvolix.bestlink.module.connect.ScanContainerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Connecting an A-series watch whose MAC the server does not know needs an activation code the server accepts. */
@RunWith(RobolectricTestRunner.class)
public class ASeriesScanFragmentTest {
    /**
     * This MAC is never loaded into the server's device list, so the app has no record of the
     * watch.
     */
    private static final String MAC = "C1:00:00:00:00:0A";
    private AppTestKit kit;

    @Before
    public void setUp() throws Exception {
        kit = new AppTestKit();
        kit.signIn();
        AppTestKit.readyToScan();
        YCWatch.reset();
    }

    @After
    public void tearDown() {
        kit.stop();
    }

    @Test
    public void unknownMacNeedsAnAcceptedActivationCode() throws Exception {
        // Only GOOD-CODE is registered, so WRONG-CODE must be refused.
        kit.server.addActivationCode("GOOD-CODE");
        // The device carries only product and model, with no mac or duid. It reaches the scan
        // screen as the "arg1" extra.
        PlatformSupportDevice device = new Gson().fromJson("{\"product\":\"bestlink-a\",\"deviceModel\":\"A1\"}", PlatformSupportDevice.class);
        FragmentActivity activity = Robolectric.buildActivity(ScanContainerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ScanContainerActivity.class).putExtra("arg1", device)).setup().get();
        Intent[] scan = new Intent[1];
        // A one-element array holds the intent because the lambda cannot assign a local. The poll
        // keeps fetching until the scan screen has queued the service start.
        AppTestKit.await("scan started", () -> (scan[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        // The service is created and started before the watch advertises, so the scan is running
        // when the watch appears.
        Robolectric.buildService(ASeriesBleService.class, scan[0]).create().startCommand(0, 1);
        YCWatch.advertise(MAC, "A1-000A", -50);
        RecyclerView list = activity.findViewById(R.id.scanResultDeviceList);
        AppTestKit.await("watch found", () -> list.getChildCount() == 1);

        enterCode(activity, list, "WRONG-CODE");
        // A refused code shows up as the dialog closing. The following assertion confirms that the
        // connecting screen did not open.
        AppTestKit.await("code refused", () -> firstFragment(activity, InputActiveCodeDialog.class) == null);
        assertFalse(shows(activity, ASeriesConnectingFragment.class));

        enterCode(activity, list, "GOOD-CODE");
        AppTestKit.await("connecting screen", () -> shows(activity, ASeriesConnectingFragment.class));
    }

    private static void enterCode(FragmentActivity activity, RecyclerView list, String code) throws Exception {
        // The row's connect button is tapped on each call, which reopens the code dialog after a
        // refusal.
        list.getChildAt(0).findViewById(R.id.actionConnect).performClick();
        AppTestKit.await("activation code dialog", () -> firstFragment(activity, InputActiveCodeDialog.class) != null);
        ((EditText) firstFragment(activity, InputActiveCodeDialog.class).requireView().findViewById(R.id.inputContent)).setText(code);
        firstFragment(activity, InputActiveCodeDialog.class).requireView().findViewById(R.id.confirm).performClick();
    }

    /**
     * Checks only the fragments added to the activity's support fragment manager. Fragments nested
     * inside them are not searched.
     */
    private static boolean shows(FragmentActivity activity, Class<?> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return true;
        return false;
    }
}
