/*
 * Robolectric tests of card navigation from the home screen. One test uploads an SpO2 reading so
 * the home screen builds a message card, clicks the card and expects the SpO2 summary to open with
 * arg1 true. The other test calls navigateFromJumpParams directly with jumpType 4 and expects the
 * web screen to open with the card's address and title. The started helper drains the activities
 * the home screen started and checks the last one's class.
 */
package com.zenvolix.bestlink.module.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.entity.DynamicCardInfo;
import com.zenvolix.bestlink.entity.JumpParams;
import com.zenvolix.bestlink.module.data.spo2h.Spo2hDataSummaryActivity;
import com.zenvolix.bestlink.module.h5.WebActivity;
import com.zenvolix.bestlink.module.home.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** navigateFromJumpParams: a card leading to an app module opens that module; one leading to a web page opens it. */
@RunWith(RobolectricTestRunner.class)
public class JumpRoutingTest {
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
    public void homeMessageCardOpensItsModule() throws Exception {
        // An SpO2 reading gives the home screen a message card to show.
        app.call("POST", "/measure/upload", "{\"measureItemType\":\"spo2\",\"value1\":96,\"uid\":\"" + app.user.getUid() + "\"}");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View card = home.findViewById(R.id.healthDynamicCardLayout);
        // The card's tag becomes a DynamicCardInfo only once its data has loaded, so the test
        // waits for that.
        AppTestKit.await("message card", () -> card.getTag() instanceof DynamicCardInfo);
        // The card made from this reading must carry jumpType 3, the case that opens an app module
        // here.
        assertEquals(3, ((DynamicCardInfo) card.getTag()).getJumpType());
        card.performClick();
        Intent opened = started(home, Spo2hDataSummaryActivity.class);
        // The summary must be opened with arg1 set to true.
        assertTrue(opened.getBooleanExtra("arg1", false));
    }

    @Test
    public void webPageCardOpensThePage() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // A card with jumpType 4, as a message box or the home card carries it.
        CommonPartKt.navigateFromJumpParams(home, 4, new JumpParams(0, "https://h5.example/#/pages/news", "News", null));
        Intent opened = started(home, WebActivity.class);
        // The address goes in arg1 and the title in arg2.
        assertEquals("https://h5.example/#/pages/news", opened.getStringExtra("arg1"));
        assertEquals("News", opened.getStringExtra("arg2"));
    }

    /** The last activity the host started, which must be of the given class. */
    private static Intent started(Activity host, Class<?> type) {
        Intent last = null;
        // Drains every started intent and keeps the last; with none, the assertion compares
        // against null and fails with the expected class name.
        for (Intent i; (i = shadowOf(host).getNextStartedActivity()) != null; ) last = i;
        assertEquals(type.getName(), last == null ? null : last.getComponent().getClassName());
        return last;
    }
}
