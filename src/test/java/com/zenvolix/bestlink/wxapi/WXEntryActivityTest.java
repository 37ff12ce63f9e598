/*
 * Drives the two WeChat callback screens under Robolectric against the test server. authResponse
 * builds the intent the WeChat SDK would deliver: it sends a successful SendAuth answer through
 * MMessageActV2 and captures the activity start that results. The sign-in test feeds that intent
 * to WXEntryActivity with nobody signed in, then polls until Home is started. The pay test starts
 * WXPayEntryActivity with no extras and waits for it to finish.
 */
package com.zenvolix.bestlink.wxapi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.mmkv.UserConfigMMKV;
import com.zenvolix.bestlink.module.home.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * WeChat hands its sign-in answer to WXEntryActivity; an account bound to that WeChat user signs in and goes home.
 * Its pay callback may open WXPayEntryActivity with no order: that screen closes without reading a price.
 */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    private AppTestKit app;

    @Before
    public void setUp() throws Exception {
        app = new AppTestKit();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void authorisedWeChatAccountSignsInAndOpensHome() throws Exception {
        // The same string is sent later as the auth code, which ties the WeChat answer to this
        // account in the test; uid is kept to check who ends up signed in.
        String uid = app.server.addUser("{\"wxOpenId\":\"wx-auth-7\",\"userName\":\"Wei\",\"nickName\":\"Wei\",\"sex\":1,"
                + "\"birthday\":\"1985-03-02\",\"height\":175.0,\"weight\":70.0,\"m62\":85.0}");
        // With no user stored beforehand, a user found afterwards can only have come from the
        // WeChat sign-in.
        UserConfigMMKV.INSTANCE.setUser(null);
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, authResponse("wx-auth-7")).setup().get();
        AppTestKit.await("home opened", () -> {
            // peek leaves the recorded intent in place, so repeated polls keep seeing it.
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && HomeActivity.class.getName().equals(next.getComponent().getClassName());
        });
        assertEquals(uid, UserConfigMMKV.INSTANCE.getUser().getUid());
    }

    @Test
    public void payScreenOpenedWithoutAnOrderCloses() throws Exception {
        WXPayEntryActivity activity = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        // isFinishing turns true once finish() has been called, and that is all this test checks.
        AppTestKit.await("closed", activity::isFinishing);
    }

    /** The intent WeChat starts after the user allowed sign-in: a SendAuth answer sent through the SDK's own channel. */
    private static Intent authResponse(String code) {
        Application context = RuntimeEnvironment.getApplication();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        Bundle bundle = new Bundle();
        // toBundle writes the answer's fields into the bundle so the receiving side can parse them
        // back.
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = context.getPackageName();
        args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        args.bundle = bundle;
        // send starts an activity from the application context; Robolectric records that start
        // instead of launching it, and the next line takes the recorded intent.
        MMessageActV2.send(context, args);
        return shadowOf(context).getNextStartedActivity();
    }
}
