/*
 * Opens the health report list for the signed-in user and taps upload. A freshly signed-in user
 * here is treated as having no membership and no quota left. The test waits for the title to show
 * the user's reports and then taps upload. It expects the next started activity to be the recharge
 * screen and no UploadReportFragment among the activity's fragments.
 */
package com.zenvolix.bestlink.module.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.module.h5.RechargeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The check-up report upload quota: a user who is not a member and has no interpretations left is sent to payment. */
@RunWith(RobolectricTestRunner.class)
public class HealthReportActivityTest {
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

    @Test
    public void nonMemberWithoutQuotaIsSentToPaymentInsteadOfUpload() throws Exception {
        Intent intent = new Intent().putExtra("operateAction", HealthReportActivity.LOAD_REPORT_LIST).putExtra("arg2", app.user.getUid());
        Activity activity = Robolectric.buildActivity(HealthReportActivity.class, intent).setup().get();
        TextView title = activity.findViewById(R.id.toolbarTitle);
        // The title is awaited before the tap, so the click acts on the data the screen fetched
        // for this user rather than on its initial state.
        AppTestKit.await("membership info", () -> "Health reports of tess".contentEquals(title.getText()));

        activity.findViewById(R.id.uploadSurveyReport).performClick();
        // getNextStartedActivity removes and returns the intent. A null here would mean the tap
        // started nothing.
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(RechargeActivity.class.getName(), next.getComponent().getClassName());
        // Besides the payment screen being started, no upload fragment may have been added in its
        // place.
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
            assertFalse(f instanceof UploadReportFragment);
    }
}
