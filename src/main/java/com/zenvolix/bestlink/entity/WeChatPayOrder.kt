/*
 * Holds a WeChat Pay order's signed parameters and copies them into the SDK's PayReq for starting
 * payment.
 */
package com.zenvolix.bestlink.entity

import com.tencent.mm.opensdk.modelpay.PayReq

data class WeChatPayOrder(
    val partnerId: String,
    val prepayId: String,
    val packageValue: String,
    val nonceStr: String,
    val timestamp: Long,
    val sign: String,
    val appid: String,
){
    fun toPayReq() = PayReq().apply {
        appId = appid
        // Qualified with this@WeChatPayOrder because PayReq has same-named fields that would
        // otherwise shadow the order's.
        partnerId = this@WeChatPayOrder.partnerId
        prepayId = this@WeChatPayOrder.prepayId
        packageValue = this@WeChatPayOrder.packageValue
        nonceStr = this@WeChatPayOrder.nonceStr
        // PayReq takes the timestamp as a String, so the Long is converted with toString.
        timeStamp = this@WeChatPayOrder.timestamp.toString()
        sign = this@WeChatPayOrder.sign
    }
}
