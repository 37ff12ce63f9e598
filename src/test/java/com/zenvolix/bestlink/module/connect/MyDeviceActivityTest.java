/*
 * Checks that My devices lists what the server has bound to the user. Two devices are bound
 * through the match endpoint, an F watch by IMEI and a G watch by MAC, before the screen opens.
 * The test then waits for two rows, reads each row's name, and sorts the names, so the order the
 * list shows doesn't matter.
 */
package com.zenvolix.bestlink.module.connect;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.entity.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** My devices lists the devices bound to the user on the server. */
@RunWith(RobolectricTestRunner.class)
public class MyDeviceActivityTest {
    private AppTestKit kit;

    @Before
    public void setUp() throws Exception {
        kit = new AppTestKit();
    }

    @After
    public void tearDown() {
        kit.stop();
    }

    @Test
    public void listsTheDevicesBoundOnTheServer() throws Exception {
        User user = kit.signIn();
        // The uid in each body ties the device to the signed-in user.
        kit.call("POST", "/user/device/match",
                "{\"product\":\"bestlink-f\",\"name\":\"Grandpa F\",\"imei\":\"860000000000025\",\"uid\":\"" + user.getUid() + "\"}");
        kit.call("POST", "/user/device/match",
                "{\"product\":\"bestlink-g\",\"name\":\"My G\",\"mac\":\"AA:BB:CC:DD:EE:01\",\"uid\":\"" + user.getUid() + "\"}");
        MyDeviceActivity activity = Robolectric.buildActivity(MyDeviceActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.deviceList);
        // Rows appear only after the screen loads its data, so the count is polled.
        AppTestKit.await("two devices", () -> list.getChildCount() == 2);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.deviceName)).getText().toString());
        // The names are sorted, and the expected list is in sorted order.
        java.util.Collections.sort(names);
        assertEquals(List.of("Grandpa F", "My G"), names);
    }
}
