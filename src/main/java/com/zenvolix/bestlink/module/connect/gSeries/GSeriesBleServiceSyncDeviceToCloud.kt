/*
 * Builds the match request for a bound device and posts it to the cloud, returning a success flag
 * and an optional exception as a Pair instead of throwing.
 */
package com.zenvolix.bestlink.module.connect.gSeries

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.entity.PlatformSupportDevice
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.HttpKit
import com.zenvolix.bestlink.tools.forString
import com.jstudio.jkit.parseToJson
import com.jstudio.jkit.toMD5
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

internal suspend fun GSeriesBleService.syncDeviceToCloudRequest(deviceInfo: PlatformSupportDevice): Pair<Boolean, Exception?> {
    // 同步设备到云端
    val user = UserConfigMMKV.user ?: return Pair(false, null)
    val params: HashMap<String, Any?> = HashMap()
    params["protocolMode"] = deviceInfo.protocolMode
    params["alias"] = deviceInfo.deviceAlias ?: deviceInfo.alias
    params["product"] = deviceInfo.product
    params["type"] = deviceInfo.type
    params["country"] = HttpKit.currentCountry
    params["lang"] = HttpKit.currentLanguage
    params["name"] = deviceInfo.name
    // A missing deviceDuid returns before any request, with the device_not_match text as the
    // exception.
    params["deviceDuid"] = deviceInfo.deviceDuid ?: return Pair(false, Exception(forString(R.string.device_not_match)))
    params["uid"] = user.uid
    params["mac"] = deviceInfo.mac
    // The MD5 of the MAC, or null when mac is null.
    params["uuid"] = deviceInfo.mac?.toMD5()
    params["password"] = deviceInfo.password
    params["firmwareVersion"] = GSeriesBleService.livePasswordSetting.value?.deviceVersion
    // The parsed body is discarded: success means only that await finished without throwing, and
    // any exception is returned as the second element.
    return try {
        RxHttp.postEncryptJson("/user/device/match")
            .addAll(parseToJson(params))
            .addHeader("decrypt", "1")
            .setDecoderEnabled(true)
            .toParser(MatchDeviceBodyParser())
            .await()
        Pair(true, null)
    } catch (e: Exception) {
        e.printStackTrace()
        Pair(false, e)
    }
}
