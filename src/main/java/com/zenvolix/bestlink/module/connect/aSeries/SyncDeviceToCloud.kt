/*
 * Sends the current user's device details as encrypted JSON to the server's device-match endpoint
 * and asks for a decrypted response. It reports the outcome as a Boolean paired with any failure
 * cause.
 */
package com.zenvolix.bestlink.module.connect.aSeries

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.entity.PlatformSupportDevice
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.connect.gSeries.GSeriesBleService
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.HttpKit
import com.zenvolix.bestlink.tools.forString
import com.jstudio.jkit.parseToJson
import com.jstudio.jkit.toMD5
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

/**
 * 同步设备信息到服务器
 */
internal suspend fun PlatformSupportDevice.syncDeviceToCloudRequest(): Pair<Boolean, Exception?> {
    // Without a logged-in user it gives up quietly, returning false with no exception.
    val user = UserConfigMMKV.user ?: return false to null
    // A null deviceDuid returns early from the whole function with a device-not-match exception.
    // The alias prefers deviceAlias, and uuid is the MD5 of mac.
    val params = hashMapOf<String, Any?>(
        "protocolMode" to protocolMode, "alias" to (deviceAlias ?: alias),
        "product" to product, "type" to type, "country" to HttpKit.currentCountry,
        "lang" to HttpKit.currentLanguage, "name" to name,
        "deviceDuid" to (deviceDuid ?: return false to Exception(forString(R.string.device_not_match))),
        "uid" to user.uid, "mac" to mac, "uuid" to mac?.toMD5(), "password" to password,
        "firmwareVersion" to GSeriesBleService.livePasswordSetting.value?.deviceVersion
    )
    // Any exception from the request or its parsing is caught and returned as the pair's second
    // element.
    return try {
        RxHttp.postEncryptJson("/user/device/match").addAll(parseToJson(params))
            .addHeader("decrypt", "1").setDecoderEnabled(true)//开启响应结果解密
            .toParser(object : BodyParser<Any>() {}).await()
        true to null
    } catch (e: Exception) {
        e.printStackTrace()
        false to e
    }
}
