/*
 * Binds an F watch through the add-device pairing form rather than through the test helpers. The
 * catalogue entry is loaded into the test server and handed to AddNewDeviceActivity as it would
 * arrive from the catalogue list. The test then types the remark and IMEI and presses Next. Once
 * the activity finishes, it checks which activity was started next, the IMEI stored locally and
 * the server's list of the user's devices.
 */
package com.zenvolix.bestlink.module.connect.fSeries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.google.gson.Gson;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.entity.PlatformSupportDevice;
import com.zenvolix.bestlink.entity.User;
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV;
import com.zenvolix.bestlink.module.connect.AddNewDeviceActivity;
import com.zenvolix.bestlink.module.connect.MyDeviceActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Binding an F watch by its IMEI binds it to the user on the server, saves it and opens My devices as a first bind. */
@RunWith(RobolectricTestRunner.class)
public class FSeriesPairFragmentTest {
    private static final String IMEI = "860000000000033";
    private AppTestKit kit;

    @Before
    public void setUp() throws Exception {
        // Sign-in is left to the test, which needs the returned User for its uid.
        kit = new AppTestKit();
    }

    @After
    public void tearDown() {
        kit.stop();
    }

    @Test
    public void bindsTheWatchByImei() throws Exception {
        User user = kit.signIn();
        String catalogue = "{\"duid\":\"f-duid\",\"product\":\"bestlink-f\",\"deviceAlias\":\"F2\",\"deviceName\":\"F2 watch\"}";
        kit.server.load("devices", catalogue);
        PlatformSupportDevice device = new Gson().fromJson(catalogue, PlatformSupportDevice.class);
        device.setDeviceDuid("f-duid"); // as a tap on the catalogue list does
        Intent open = new Intent(RuntimeEnvironment.getApplication(), AddNewDeviceActivity.class).putExtra("arg1", 2).putExtra("arg2", device);
        AddNewDeviceActivity activity = Robolectric.buildActivity(AddNewDeviceActivity.class, open).setup().get();
        // The form's fields are only in the view tree once the pairing form is shown, so the test
        // waits for them before typing.
        AppTestKit.await("pair form", () -> activity.findViewById(R.id.imeiText) != null);
        ((EditText) activity.findViewById(R.id.remarkText)).setText("Grandma");
        ((EditText) activity.findViewById(R.id.imeiText)).setText(IMEI);
        activity.findViewById(R.id.nextStep).performClick();
        // Finishing the activity marks the end of the bind.
        AppTestKit.await("bound", activity::isFinishing);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyDeviceActivity.class.getName(), next.getComponent().getClassName());
        // arg1 set to true on the MyDeviceActivity intent marks a first bind.
        assertTrue(next.getBooleanExtra("arg1", false));
        assertEquals(IMEI, DeviceConfigMMKV.INSTANCE.getFSeriesDeviceIMEI());
        String list = kit.call("GET", "/user/device/getUserMatch?uid=" + user.getUid(), null).toString();
        // The whole response is searched as text for the IMEI and the remark typed as its name;
        // the text also serves as the failure message.
        assertTrue(list, list.contains(IMEI) && list.contains("Grandma"));
    }
}
