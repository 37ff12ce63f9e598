/*
 * Registers a device with the platform through an encrypted POST to /user/device/match, and runs
 * on the IO dispatcher. It returns false before any request when the device id is null or empty,
 * or when no user is stored. Otherwise it awaits the reply and returns true. A failed request ends
 * the call with an exception from await instead of a false result.
 */
package com.zenvolix.bestlink.module.connect.kSeries

import com.zenvolix.bestlink.entity.PlatformSupportDevice
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.HttpKit
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.SecurityKit.toMD5
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

/**
 * 向平台匹配设备，成功返回 true；设备 id 为空或未登录时返回 false
 */
internal suspend fun connectDevice(deviceInfo: PlatformSupportDevice): Boolean = withContext(Dispatchers.IO) {
    val deviceDuid = deviceInfo.deviceDuid ?: return@withContext false
    // An empty id is rejected as well as a null one, so blank device records never reach the
    // server.
    if (deviceDuid.isEmpty()) return@withContext false
    val user = UserConfigMMKV.user ?: return@withContext false
    val data = hashMapOf<String, Any?>().apply {
        put("protocolMode", deviceInfo.protocolMode)
        // The platform alias falls back to alias when deviceAlias is null.
        put("alias", deviceInfo.deviceAlias ?: deviceInfo.alias)// 平台别名
        put("product", deviceInfo.product)// 产品型号
        put("type", deviceInfo.type)// 设备类型
        put("country", HttpKit.currentCountry)// 国家
        put("lang", HttpKit.currentLanguage)// 语言

        put("name", deviceInfo.name)// 蓝牙名称
        put("imei", deviceInfo.imei)
        put("deviceDuid", deviceInfo.deviceDuid)// 平台设备id
        put("uid", user.uid)// 用户id
        // The uuid is the MD5 of the imei, and it stays null when the imei is null.
        put("uuid", deviceInfo.imei?.toMD5())// imei的md5字符串
        put("serverFlag", 2)
    }
    val paramsJson = JsonKit.parseToJson(data)
    RxHttp.postEncryptJson("/user/device/match").apply {
        addAll(paramsJson)
        addHeader("decrypt", "1")
        setDecoderEnabled(true)
    }.toParser(KSeriesNetworkServiceConnectDeviceResultParser()).await()
    // This line is reached only when await returned without throwing. The parsed reply itself is
    // not used.
    true
}
