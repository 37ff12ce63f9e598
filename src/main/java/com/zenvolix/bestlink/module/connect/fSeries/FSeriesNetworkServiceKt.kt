/*
 * Clears DeviceConfigMMKV and then stores the given device there, so the new device is written
 * after the clear.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import com.zenvolix.bestlink.entity.PlatformSupportDevice
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV

internal fun saveConfig(deviceInfo: PlatformSupportDevice) {
    DeviceConfigMMKV.clearConfig()
    DeviceConfigMMKV.setDeviceInfo(deviceInfo)
}
