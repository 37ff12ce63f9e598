/*
 * Receives WeChat Pay callbacks while showing a payment preview fragment. The order arguments come
 * in through the launch intent. A pay response stores its errCode, then replaces the preview
 * fragment with the result fragment.
 */
package com.zenvolix.bestlink.wxapi

import android.content.Intent
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.entity.PaymentParam
import com.zenvolix.bestlink.tools.WeChatPayHelper
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.LogKit
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import org.json.JSONObject

class WXPayEntryActivity : CommonActivity(), IWXAPIEventHandler {
    // 付款的参数
    val orderParams: String by lazy { intent.getStringExtra("arg1") ?: "" }
    // 付款金额
    val price: Double by lazy {
        // orderParams must be JSON with a string "jsonStr". An absent extra becomes "", and
        // JSONObject then throws on first access to price.
        val arg = JSONObject(orderParams).get("jsonStr") as String
        val paymentParam = JsonKit.getInstance().fromJson(arg, PaymentParam::class.java)
        paymentParam.price
    }
    // 错误码-用于判断支付状态
    var errCode: Int = BaseResp.ErrCode.ERR_USER_CANCEL

    override fun setViewLayout(): Int {
        return R.layout.activity_fragment_container
    }

    override fun initialize() {
        WeChatPayHelper.iwxApi.handleIntent(intent, this)
        loadRootFragment(R.id.fragmentContainer, WXPayPreviewFragment())
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        WeChatPayHelper.iwxApi.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        // ignore
    }

    override fun onResp(resp: BaseResp?) {
        LogKit.i(this::class.java.simpleName, "type: ${resp?.type} code: ${resp?.errCode}")
        if (resp == null) return
        // 这里进行微信回调结果处理
        if (resp.type != ConstantsAPI.COMMAND_PAY_BY_WX) return
        errCode = resp.errCode
        (getTopFragment() as? WXPayPreviewFragment)?.startWithPop(WXPayResultFragment())
    }
}
