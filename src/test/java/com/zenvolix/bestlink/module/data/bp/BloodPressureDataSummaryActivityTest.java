/*
 * Robolectric tests of the blood-pressure summary against the kit's server. The first test uploads
 * two readings an hour apart and expects the first two list rows to show the newer reading's
 * systolic and diastolic values. The second test uploads nothing and expects a dialog whose
 * message asks the user to enter a reading.
 */
package com.zenvolix.bestlink.module.data.bp;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The blood-pressure summary shows the latest systolic and diastolic readings the server holds for the user. */
@RunWith(RobolectricTestRunner.class)
public class BloodPressureDataSummaryActivityTest {
    private AppTestKit app;

    @Before
    public void setUp() throws Exception {
        app = new AppTestKit();
        app.signIn();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Uploads one reading for the signed-in user, with systolic as value1, diastolic as value2,
     * and time in epoch milliseconds.
     */
    private void upload(int sys, int dia, long time) throws Exception {
        app.call("POST", "/measure/upload", "{\"value1\":" + sys + ",\"value2\":" + dia + ",\"measureItemType\":\"bp\",\"measureMode\":2,\"recordTime\":"
                + time + ",\"uid\":\"" + app.user.getUid() + "\"}");
    }

    @Test
    public void showsLatestReadingFromTheServer() throws Exception {
        long now = System.currentTimeMillis();
        // The older reading, 150/95 from two hours ago, must not be the one shown.
        upload(150, 95, now - 7_200_000);
        // The newer reading, 128/82 from one hour ago, is the one the rows must show.
        upload(128, 82, now - 3_600_000);
        BloodPressureDataSummaryActivity activity = Robolectric.buildActivity(BloodPressureDataSummaryActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.bpModuleList);
        AppTestKit.await("bp items", () -> list.getChildCount() >= 2);
        // Row 0 holds the systolic value and row 1 the diastolic value.
        assertEquals("128", ((TextView) list.getChildAt(0).findViewById(R.id.subModuleData1)).getText().toString());
        assertEquals("82", ((TextView) list.getChildAt(1).findViewById(R.id.subModuleData1)).getText().toString());
    }

    @Test
    public void withoutReadingsAsksToEnterOne() throws Exception {
        BloodPressureDataSummaryActivity activity = Robolectric.buildActivity(BloodPressureDataSummaryActivity.class).setup().get();
        // An array slot lets the lambda keep the dialog it finds.
        DialogFragment[] dialog = {null};
        AppTestKit.await("no-data dialog", () -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (f instanceof DialogFragment && f.getView() != null) dialog[0] = (DialogFragment) f;
            return dialog[0] != null;
        });
        TextView message = dialog[0].requireView().findViewById(R.id.message);
        assertEquals(activity.getString(R.string.tip_no_bp_his_data), message.getText().toString());
    }
}
