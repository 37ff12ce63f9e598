/*
 * Checks that a support ticket written on the K watch's relatives-phone screen reaches the server,
 * and that blank text is refused. Setup binds a k9l watch through /user/device/match and stores
 * the returned record as the current device. It then reports the watch online with a SIM number
 * and activates its SIM. The test follows the prompt to add relatives' phones, opens the ticket
 * dialog from the contacts fragment, and submits blank text and then real text. The outcome is
 * read straight from the server's private lists map by reflection.
 */
package com.zenvolix.bestlink.module.connect;

import static com.zenvolix.bestlink.AppTestKit.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.basic.AlertDialog;
import com.zenvolix.bestlink.entity.PlatformSupportDevice;
import com.zenvolix.bestlink.entity.User;
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV;
import com.zenvolix.bestlink.module.connect.kSeries.KSeriesDeviceSettingsActivity;
import com.zenvolix.bestlink.module.connect.kSeries.KSeriesWhiteListContactFragment;
import com.zenvolix.bestlink.standin.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** A support ticket written on the 4G watch's relatives-phone screen reaches the server; an empty one is refused. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class CommitTicketDialogTest {
    /**
     * One IMEI is used for the bind, the report and the SIM activation, so all three refer to one
     * device.
     */
    private static final String IMEI = "860000000000041";
    private AppTestKit kit;
    private User user;
    private KSeriesDeviceSettingsActivity activity;

    @Before
    public void setUp() throws Exception {
        kit = new AppTestKit();
        user = kit.signIn();
        // A K watch with an activated SIM card is bound and stored as the K bind stores it.
        String bind = "{\"product\":\"k9l\",\"alias\":\"k9l\",\"name\":\"My K\",\"imei\":\"" + IMEI + "\",\"uid\":\"" + user.getUid() + "\"}";
        // The data object of the match reply is the stored device record, and it is kept as the
        // current device below.
        JsonObject rec = kit.call("POST", "/user/device/match", bind).getAsJsonObject("data");
        // Any stored config is cleared first, so only this record is the current device.
        DeviceConfigMMKV.INSTANCE.clearConfig();
        DeviceConfigMMKV.INSTANCE.setDeviceInfo(new Gson().fromJson(rec, PlatformSupportDevice.class));
        // The number field gives the watch a SIM number. With no relatives' phones stored, this
        // leads to the prompt checked in the test.
        kit.server.deviceReport(IMEI, "{\"electric\":70,\"online\":1,\"number\":\"13800000041\"}");
        kit.server.activateSim(IMEI);
    }

    @After
    public void tearDown() {
        kit.stop();
    }

    @Test
    public void ticketIsSentAndEmptyTextIsRefused() throws Exception {
        activity = Robolectric.buildActivity(KSeriesDeviceSettingsActivity.class).setup().get();
        // The watch has a SIM number and no relatives' phones yet: the settings screen asks to add one.
        AppTestKit.await("add relatives prompt", () -> fragment(activity, AlertDialog.class) != null);
        assertEquals(activity.getString(R.string.ask_to_add_contact),
                ((TextView) fragment(activity, AlertDialog.class).requireView().findViewById(R.id.message)).getText().toString());
        // Confirming the prompt is what opens the relatives-phone fragment awaited next.
        fragment(activity, AlertDialog.class).requireView().findViewById(R.id.confirm).performClick();
        AppTestKit.await("relatives phone screen", () -> fragment(activity, KSeriesWhiteListContactFragment.class) != null);
        fragment(activity, KSeriesWhiteListContactFragment.class).requireView().findViewById(R.id.commitTicket).performClick();
        AppTestKit.await("ticket dialog", () -> fragment(activity, CommitTicketDialog.class) != null);
        View dialog = fragment(activity, CommitTicketDialog.class).requireView();
        // The dialog opens with the SIM ticket type already chosen.
        assertEquals(activity.getString(R.string.sim_type_ticket), ((TextView) dialog.findViewById(R.id.ticketTypeSelector)).getText().toString());

        ((EditText) dialog.findViewById(R.id.ticketContent)).setText("   ");
        // Three spaces count as empty. The refusal shows as the toast, and the empty list proves
        // nothing was sent.
        dialog.findViewById(R.id.confirm).performClick();
        AppTestKit.await("refused", () -> activity.getString(R.string.plz_fill_ticket_content).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(workOrders().isEmpty());

        ((EditText) dialog.findViewById(R.id.ticketContent)).setText("The SIM card shows no signal");
        dialog.findViewById(R.id.confirm).performClick();
        // The dialog closing is taken as the send finishing, so the server should then hold
        // exactly one order.
        AppTestKit.await("sent", () -> fragment(activity, CommitTicketDialog.class) == null);
        assertEquals(1, workOrders().size());
        assertEquals("The SIM card shows no signal", workOrders().get(0).get("issue").getAsString());
        // Type 1 is the value the server stored for this SIM-type ticket.
        assertEquals(1, workOrders().get(0).get("type").getAsInt());
        assertEquals(activity.getString(R.string.commit_succeeded), ShadowToast.getTextOfLatestToast());
    }

    /** The work orders the server keeps for the user (it has no endpoint that reads them back). */
    @SuppressWarnings("unchecked")
    private List<JsonObject> workOrders() throws Exception {
        // The field is private, so it is opened by reflection.
        Field lists = StandInServer.class.getDeclaredField("lists");
        lists.setAccessible(true);
        // The read happens while holding the server object's lock. The list returned is the map's
        // own list, not a copy.
        synchronized (kit.server) {
            // The map is keyed by user id, then by list name, giving the rows.
            Map<String, List<JsonObject>> mine = ((Map<String, Map<String, List<JsonObject>>>) lists.get(kit.server)).get(user.getUid());
            // A missing user or a missing workOrders key yields an empty list, so the check before
            // sending passes.
            return mine == null || mine.get("workOrders") == null ? Collections.emptyList() : mine.get("workOrders");
        }
    }
}
