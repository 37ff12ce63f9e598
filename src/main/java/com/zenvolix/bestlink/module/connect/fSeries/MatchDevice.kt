/*
 * Links a device to the stored user by posting its details to "/user/device/match" and suspending
 * until ConnectDeviceParser finishes. connectDeviceScope returns false without any request when
 * deviceDuid is missing or no user is stored. Otherwise it turns the map into JSON with JsonKit
 * and sends it through RxHttp.postEncryptJson with the "decrypt" header and decoding on. Nothing
 * catches a failure from await, so it reaches the caller instead of producing false.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import com.zenvolix.bestlink.entity.PlatformSupportDevice
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.HttpKit
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.SecurityKit

import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

suspend fun connectDeviceScope(deviceInfo: PlatformSupportDevice): Boolean {
    // Null and empty both stop here, before the user lookup or any request.
    if (deviceInfo.deviceDuid.isNullOrEmpty()) return false
    val user = UserConfigMMKV.getUser() ?: return false
    // The alias is deviceAlias, or alias when that is null. The uuid is the MD5 of imei, or null
    // when imei is null.
    val data: MutableMap<String, Any?> = hashMapOf(
        "protocolMode" to deviceInfo.protocolMode,
        "alias" to (deviceInfo.deviceAlias ?: deviceInfo.alias),
        "product" to deviceInfo.product,
        "type" to deviceInfo.type,
        "country" to HttpKit.currentCountry,
        "lang" to HttpKit.currentLanguage,
        "name" to deviceInfo.name,
        "imei" to deviceInfo.imei,
        "deviceDuid" to deviceInfo.deviceDuid,
        "uid" to user.uid,
        "uuid" to deviceInfo.imei?.let { SecurityKit.toMD5(it) },
        "serverFlag" to 2
    )
    RxHttp.postEncryptJson("/user/device/match")
        .addAll(JsonKit.parseToJson(data))
        .addHeader("decrypt", "1")
        .setDecoderEnabled(true)
        .toParser(ConnectDeviceParser())
        .await()
    return true
}
