package com.zenvolix.bestlink.module.h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** An H5 page is loaded with the `basic` bridge; the page's basic.reload() loads it again and basic.close() closes it. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    private static final String PAGE = "https://h5.example/#/pages/questionnaire/questionnaire?pid=3";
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
    public void pageReloadsAndClosesThroughTheBridge() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get(); // e.g. the evaluation list
        WebActivity.Companion.showEvaluationDetail(host, 3);
        Intent intent = shadowOf(host).getNextStartedActivity();
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.baseWebView);
        ShadowWebView page = shadowOf(web);
        assertEquals(PAGE, page.getLastLoadedUrl());
        BaseJsInterface basic = (BaseJsInterface) page.getJavascriptInterface("basic");

        web.loadUrl("https://h5.example/#/pages/pay/result"); // the page went on, e.g. to a payment
        fromPage(basic::reload);
        assertEquals(PAGE, page.getLastLoadedUrl());
        assertFalse(activity.isFinishing());

        fromPage(basic::close);
        assertTrue(activity.isFinishing());
    }

    /** A script call: it arrives on the WebView's own thread, then the main looper runs what it posted. */
    private static void fromPage(Runnable call) throws InterruptedException {
        Thread js = new Thread(call, "JavaBridge");
        js.start();
        js.join();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
