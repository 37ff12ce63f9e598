package com.zenvolix.bestlink.tools

import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.zenvolix.bestlink.basic.CommonApp
import com.zenvolix.bestlink.entity.WeChatPayOrder

/** WeChat Pay: hands a server-signed order to the WeChat app; the result comes back to WXPayEntryActivity. */
object WeChatPayHelper {
    private const val appId = "YOUR_WECHAT_APP_ID"

    val iwxApi: IWXAPI by lazy { WXAPIFactory.createWXAPI(CommonApp.obtain(), appId, true) }

    fun sendOrder(order: WeChatPayOrder) {
        iwxApi.registerApp(order.appid)
        iwxApi.sendReq(order.toPayReq())
    }
}
