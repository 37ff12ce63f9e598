/*
 * Uploads an ECG record for the signed-in user and opens its detail screen as a locked record. It
 * then checks the result shade against the user's standing: shaded while locked, and cleared once
 * the server marks the record unlocked or the user holds a membership. It also checks that the
 * shade stays after an order that is placed but not paid. The tests expect pause().resume() to
 * make the screen fetch again after the server changes. settle() gives background replies time to
 * land before a visibility is checked.
 */
package com.zenvolix.bestlink.module.data.heart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.wxapi.WXPayEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** ECG interpretation stays paid: a locked record's result stays under the shade until it is unlocked. */
@RunWith(RobolectricTestRunner.class)
public class HeartEcgDetailActivityTest {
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

    private String uploadEcg() throws Exception {
        long now = System.currentTimeMillis();
        // The content is itself JSON sent as a string inside measureContentJson, so its quotes are
        // escaped twice: once for Java and once for the outer JSON.
        String content = "{\\\"startTime\\\":" + now + ",\\\"frequency\\\":250,\\\"duration\\\":30,\\\"originSign\\\":\\\"[0,5,9,5,0]\\\","
                + "\\\"avgHeartRate\\\":72,\\\"avgHrv\\\":40,\\\"avgQt\\\":380}";
        // Returns the duid the server assigned in the upload reply; the tests open, unlock and
        // match orders to the record by it.
        return app.call("POST", "/measure/upload", "{\"measureItemType\":\"heart_ecg\",\"measureType\":11,\"measureTime\":" + now
                + ",\"uid\":\"" + app.user.getUid() + "\",\"measureContentJson\":\"" + content + "\"}")
                .getAsJsonObject("data").get("duid").getAsString();
    }

    /**
     * Passing arg2 as false opens the screen as a locked record. The controller is returned so
     * tests can pause and resume the same activity.
     */
    private ActivityController<HeartEcgDetailActivity> open(String duid) {
        // As the record list opens a row with isUnlock 0.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HeartEcgDetailActivity.class)
                .putExtra("arg1", duid).putExtra("arg2", false);
        return Robolectric.buildActivity(HeartEcgDetailActivity.class, intent).setup();
    }

    @Test
    public void lockedRecordStaysShadedUntilUnlocked() throws Exception {
        String duid = uploadEcg();
        ActivityController<HeartEcgDetailActivity> controller = open(duid);
        HeartEcgDetailActivity activity = controller.get();
        View shade = activity.findViewById(R.id.shadeLayout), analyzeOnce = activity.findViewById(R.id.analyzeOnce);
        // analyzeOnce turning visible marks that the membership info has loaded.
        AppTestKit.await("vip info", () -> analyzeOnce.getVisibility() == View.VISIBLE);
        settle(); // let the automatic unlock attempt come back
        assertEquals(View.VISIBLE, shade.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.healthCardLevDesc).getVisibility());

        // Only the server state changes here; the open screen sees it after the resume below.
        app.server.unlock(app.user.getUid(), duid);
        controller.pause().resume();
        AppTestKit.await("result shown", () -> shade.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.healthCardLevDesc).getVisibility());
    }

    @Test
    public void activeMemberSeesTheResult() throws Exception {
        // vipType 2 is set before the screen opens, so its first load already finds the
        // membership.
        app.server.setVip(app.user.getUid(), "{\"vipType\":2}");
        View shade = open(uploadEcg()).get().findViewById(R.id.shadeLayout);
        AppTestKit.await("result shown", () -> shade.getVisibility() == View.GONE);
        // settle() runs after the shade is gone, so a late record load that shaded it again would
        // be caught by the assert.
        settle(); // the record's own load ends later and must not shade it again
        assertEquals(View.GONE, shade.getVisibility());
    }

    @Test
    public void analyzeOnceShowsThePriceAndPlacesAnUnpaidOrder() throws Exception {
        // The price set in the server config is what the pay screen is expected to show.
        app.server.load("config", "{\"ecgPrice\":3.5}");
        String duid = uploadEcg();
        ActivityController<HeartEcgDetailActivity> controller = open(duid);
        HeartEcgDetailActivity activity = controller.get();
        View analyzeOnce = activity.findViewById(R.id.analyzeOnce);
        AppTestKit.await("vip info", () -> analyzeOnce.getVisibility() == View.VISIBLE);
        analyzeOnce.performClick();

        Intent pay = shadowOf(activity).getNextStartedActivity();
        WXPayEntryActivity payActivity = Robolectric.buildActivity(WXPayEntryActivity.class, pay).setup().get();
        AppTestKit.await("pay preview", () -> payActivity.findViewById(R.id.orderMoney) != null);
        assertEquals("3.5", ((TextView) payActivity.findViewById(R.id.orderMoney)).getText().toString());
        payActivity.findViewById(R.id.payNow).performClick();
        // The user's orders read "[]" until one exists, so any other text means the order arrived.
        AppTestKit.await("order placed", () -> !"[]".equals(app.server.orders(app.user.getUid())));

        JsonObject order = JsonParser.parseString(app.server.orders(app.user.getUid())).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("HEALTH_DATA_APP_PAY", order.get("payType").getAsString());
        // jsonStr is a JSON string nested in the order, and it must name this record's duid under
        // ecgDuid.
        assertEquals(duid, JsonParser.parseString(order.get("jsonStr").getAsString()).getAsJsonObject().get("ecgDuid").getAsString());
        assertFalse(order.get("paid").getAsBoolean());
        // The order is unpaid, so after the screen fetches again the shade is expected to stay.
        controller.pause().resume();
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shadeLayout).getVisibility());
    }

    /**
     * Runs twenty rounds, each advancing the main looper by 100 ms of clock time and sleeping 50
     * ms of real time. That is about 2 s simulated and 1 s real in all, so replies from other
     * threads can post to the main looper and be run.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }
}
