/*
 * Unbinds a device for the logged-in user on the server, then removes it from the activity's
 * adapter and shows the empty view when no items remain.
 */
package com.zenvolix.bestlink.module.connect

import com.zenvolix.bestlink.entity.PlatformSupportDevice
import com.zenvolix.bestlink.loadsir.ListEmptyCallback
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.BodyParser
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

suspend fun MyDeviceActivity.deleteDevice(device: PlatformSupportDevice, position: Int) {
    val params = hashMapOf<String, Any?>()
    // With no logged-in user the function returns before any request or list change.
    params["uid"] = UserConfigMMKV.user?.uid ?: return
    // G/S/A series devices are identified by MAC, F/K series by IMEI
    when {
        device.isGSeries() || device.isSSeries() || device.isASeries() -> {
            params["mac"] = device.mac
        }
        device.isFSeries() || device.isKSeries() -> {
            params["imei"] = device.imei
        }
    }
    RxHttp.deleteEncrypt("/user/device/delMatch")
        .addAll(params)
        .addHeader("decrypt", "1")
        .setDecoderEnabled(true)
        .toParser(object : BodyParser<Any>() {})
        .await()
    // Reached only after await returns, so a failed request leaves the list untouched.
    adapter.collection?.remove(device)
    adapter.notifyItemRemoved(position)
    if (adapter.collection.isNullOrEmpty()) {
        loadService.showCallback(ListEmptyCallback::class.java)
    }
}
