/*
 * Holds one lazily created WeChat API client for the app and starts WeChat login through it. The
 * login request first checks that WeChat is installed, then registers the app id, then sends an
 * auth request for user info.
 */
package com.zenvolix.bestlink.wxapi

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonApp
import com.jstudio.jkit.ToastKit
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

object WeChatHelper {

    const val loginType = 3
    private const val appId = "YOUR_WECHAT_APP_ID"
    /**
     * Built on first use from the application object with signature checking turned on. iWXApi
     * exposes this same instance.
     */
    private val iwxApi by lazy { WXAPIFactory.createWXAPI(CommonApp.obtain(), appId, true) }

    val iWXApi: IWXAPI get() = iwxApi

    fun sendWXLoginRep() {
        if (!iwxApi.isWXAppInstalled) {
            ToastKit.show(R.string.not_installed_wechat)
            return
        }
        iwxApi.registerApp(appId)
        SendAuth.Req().apply {
            scope = "snsapi_userinfo"
        }.let {
            iwxApi.sendReq(it)
        }
    }

}
