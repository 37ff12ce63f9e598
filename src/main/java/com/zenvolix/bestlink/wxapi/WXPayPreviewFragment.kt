/*
 * Shows the order amount taken from the hosting WXPayEntryActivity and, when the pay button is
 * tapped, requests a WeChat payment order from the server and hands it to WeChatPayHelper. If the
 * activity holds no order string, initialize closes it before any view is filled in. The request
 * runs in rxLifeScope, with a progress dialog shown before it and dismissed after it.
 */
package com.zenvolix.bestlink.wxapi

import android.view.View
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.WeChatPayOrder
import com.zenvolix.bestlink.network.BodyDataParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.WeChatPayHelper
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.LogKit
import org.json.JSONObject
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class WXPayPreviewFragment : CommonFragment() {

    /**
     * Read once, on first access. The fragment must be hosted by WXPayEntryActivity, or the cast
     * throws.
     */
    private val orderParams by lazy { (supportActivity as WXPayEntryActivity).orderParams }
    private val price by lazy { (supportActivity as WXPayEntryActivity).price }

    override fun initialize() {
        (supportActivity as WXPayEntryActivity).orderParams.let {
            // An empty order string means there is nothing to pay, so the host is closed and the
            // amount view is never touched.
            if (it.isEmpty()) {
                supportActivity.finish()
                return
            }
        }
        view?.findViewById<TextView>(R.id.orderMoney)!!.let {
            it.text = price.toString()
        }
        LogKit.i(javaClass.simpleName, orderParams)
    }

    override fun setViewLayout(): Int {
        return R.layout.activity_wx_pay_preview
    }

    override fun bindEvent() {
        view?.findViewById<View>(R.id.appBarLeftButton)!!.setOnClickListener {
            supportActivity.onBackPressedSupport()
        }
        view?.findViewById<View>(R.id.payNow)!!.setOnClickListener {
            // execute receives the request block, then null, then a lambda that shows the progress
            // dialog, then one that dismisses it.
            rxLifeScope.execute({
                //1.解码当前的订单
                //2.加密进行请求
                //3.解码请求结果
                //4.调起支付
                requestWxPay(orderParams).let {
                    WeChatPayHelper.sendOrder(it)
                }
            }, null, {
                showProgressDialog(R.string.operating)
            }, {
                dismissProgressDialog()
            })
        }
    }

    /**
     * orderParams must be a JSON object string, since JSONObject throws on anything else. Only
     * payType and jsonStr are forwarded. optString turns a missing key into an empty string. The
     * map is serialised to JSON and posted encrypted with a decrypt header, and the decoded body
     * is parsed into a WeChatPayOrder.
     */
    private suspend fun requestWxPay(orderParams: String): WeChatPayOrder {
        //先对订单信息进行解码
        JSONObject(orderParams).let {
            HashMap<String, String>().apply {
                put("payType", it.optString("payType"))
                put("jsonStr", it.optString("jsonStr"))
            }.let { p ->
                return RxHttp.postEncryptJson("wxpay/appPay").addAll(JsonKit.parseToJson(p)).addHeader("decrypt", "1").setDecoderEnabled(true).toParser(object : BodyDataParser<WeChatPayOrder>() {}).await()
            }
        }
    }

}
