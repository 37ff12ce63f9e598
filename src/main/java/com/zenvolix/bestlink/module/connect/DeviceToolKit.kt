/*
 * Unbinds the paired G, S or A series device from the signed-in user. Each function builds a
 * uid/mac map from the stored user and that series' stored MAC, stops the series' background BLE
 * connection, then sends an encrypted DELETE to the match-removal endpoint and suspends until the
 * body is parsed. The three functions differ only in which MAC and service they use.
 */
package com.zenvolix.bestlink.module.connect

import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.connect.aSeries.ASeriesBleService
import com.zenvolix.bestlink.module.connect.gSeries.GSeriesBleService
import com.zenvolix.bestlink.module.connect.sSeries.SSeriesBleService
import com.zenvolix.bestlink.network.BodyParser
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

// 解绑G系列设备
suspend fun unbindGSeries() {
    val params = HashMap<String, String?>().let {
        // With no logged-in user, the elvis returns from the whole function, so neither the
        // disconnect nor the request happens.
        it["uid"] = UserConfigMMKV.user?.uid ?: return
        // The MAC may be null, which the String? map allows.
        it["mac"] = DeviceConfigMMKV.gSeriesDeviceMac
        it
    }
    //终止后台对设备的连接
    GSeriesBleService.disconnectDeviceService()
    // This runs only after the local disconnect has been requested, and await() suspends the
    // caller until the parsed response arrives.
    RxHttp.deleteEncrypt("/user/device/removeMatch")
        .addAll(params)
        .addHeader("decrypt", "1")
        .setDecoderEnabled(true)
        .toParser(object : BodyParser<Any>() {})
        .await()
}

// 解绑S系列设备
suspend fun unbindSSeries() {
    val params = HashMap<String, String?>().let {
        // The same early exit applies here: without a uid, nothing is disconnected or sent.
        it["uid"] = UserConfigMMKV.user?.uid ?: return
        it["mac"] = DeviceConfigMMKV.sSeriesDeviceMac
        it
    }
    //终止后台对设备的连接
    SSeriesBleService.disconnectDeviceService()
    RxHttp.deleteEncrypt("/user/device/removeMatch")
        .addAll(params)
        .addHeader("decrypt", "1")
        .setDecoderEnabled(true)
        .toParser(object : BodyParser<Any>() {})
        .await()
}

// 解绑A系列设备
suspend fun unbindASeries() {
    val params = HashMap<String, String?>().let {
        // Again, no uid means no disconnect and no server call.
        it["uid"] = UserConfigMMKV.user?.uid ?: return
        it["mac"] = DeviceConfigMMKV.aSeriesDeviceMac
        it
    }
    //终止后台对设备的连接
    ASeriesBleService.disconnectDeviceService()
    RxHttp.deleteEncrypt("/user/device/removeMatch")
        .addAll(params)
        .addHeader("decrypt", "1")
        .setDecoderEnabled(true)
        .toParser(object : BodyParser<Any>() {})
        .await()
}
