/*
 * Registers a device to the logged-in user by posting an encrypted JSON body to
 * "/user/device/match". The function returns a pair: (true, null) on success, (false, null) when
 * no user is stored, and (false, cause) otherwise.
 */
package com.zenvolix.bestlink.module.connect.sSeries

import com.zenvolix.bestlink.entity.PlatformSupportDevice
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.HttpKit
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.tools.forString
import com.jstudio.jkit.parseToJson
import com.jstudio.jkit.toMD5
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

internal suspend fun syncDeviceToCloudRequest(deviceInfo: PlatformSupportDevice): Pair<Boolean, Exception?> {
    val user = UserConfigMMKV.user ?: return false to null
    val params = HashMap<String, Any?>().apply {
        put("protocolMode", deviceInfo.protocolMode)
        put("alias", deviceInfo.deviceAlias ?: deviceInfo.alias)
        put("product", deviceInfo.product)
        put("type", deviceInfo.type)
        put("country", HttpKit.currentCountry)
        put("lang", HttpKit.currentLanguage)
        put("name", deviceInfo.name)
        // The return inside the inline apply exits the whole function before any request is made
        // when deviceDuid is null.
        put("deviceDuid", deviceInfo.deviceDuid ?: return false to Exception(forString(R.string.device_not_match)))
        put("uid", user.uid)
        put("mac", deviceInfo.mac)
        // The uuid is the MD5 of the mac, or null when the mac is null.
        put("uuid", deviceInfo.mac?.toMD5())
    }
    return try {
        //这里有加密
        RxHttp.postEncryptJson("/user/device/match")
            .addAll(parseToJson(params))
            .apply {
                addHeader("decrypt", "1")
                setDecoderEnabled(true)
            }
            .toParser(SyncDeviceToCloudParser())
            .await()
        true to null
    } catch (error: Exception) {
        // Exceptions are returned rather than thrown.
        error.printStackTrace()
        false to error
    }
}
