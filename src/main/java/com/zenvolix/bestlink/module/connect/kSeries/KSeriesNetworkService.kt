package com.zenvolix.bestlink.module.connect.kSeries

import com.zenvolix.bestlink.entity.PlatformSupportDevice
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV

/**
 * Order matters: deviceInfo is set after clearConfig, so the cleared store ends up holding this
 * device.
 */
private fun saveConfig(deviceInfo: PlatformSupportDevice) {
    DeviceConfigMMKV.apply {
        clearConfig()
        this.deviceInfo = deviceInfo
    }
}
