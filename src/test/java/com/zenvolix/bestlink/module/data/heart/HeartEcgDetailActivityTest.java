package com.zenvolix.bestlink.module.data.heart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;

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
        String content = "{\\\"startTime\\\":" + now + ",\\\"frequency\\\":250,\\\"duration\\\":30,\\\"originSign\\\":\\\"[0,5,9,5,0]\\\","
                + "\\\"avgHeartRate\\\":72,\\\"avgHrv\\\":40,\\\"avgQt\\\":380}";
        return app.call("POST", "/measure/upload", "{\"measureItemType\":\"heart_ecg\",\"measureType\":11,\"measureTime\":" + now
                + ",\"uid\":\"" + app.user.getUid() + "\",\"measureContentJson\":\"" + content + "\"}")
                .getAsJsonObject("data").get("duid").getAsString();
    }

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
        AppTestKit.await("vip info", () -> analyzeOnce.getVisibility() == View.VISIBLE);
        settle(); // let the automatic unlock attempt come back
        assertEquals(View.VISIBLE, shade.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.healthCardLevDesc).getVisibility());

        app.server.unlock(app.user.getUid(), duid);
        controller.pause().resume();
        AppTestKit.await("result shown", () -> shade.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.healthCardLevDesc).getVisibility());
    }

    @Test
    public void activeMemberSeesTheResult() throws Exception {
        app.server.setVip(app.user.getUid(), "{\"vipType\":2}");
        View shade = open(uploadEcg()).get().findViewById(R.id.shadeLayout);
        AppTestKit.await("result shown", () -> shade.getVisibility() == View.GONE);
        settle(); // the record's own load ends later and must not shade it again
        assertEquals(View.GONE, shade.getVisibility());
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }
}
