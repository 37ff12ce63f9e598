/*
 * Scans for a saved device by its MAC before rebinding it. Each scan result is compared with the
 * target address, and a match sets the shared flag. When the scan finishes, the device is bound in
 * reconnect mode either way, with its MAC cleared first if it was not seen.
 */
package com.zenvolix.bestlink.module.connect.sSeries

import android.bluetooth.BluetoothDevice
import com.zenvolix.bestlink.entity.PlatformSupportDevice
import com.zenvolix.bestlink.module.connect.BaseService
import com.talbeto.sdk.Scanner
import kotlin.jvm.internal.Ref

/**
 * flag is a shared mutable box that this listener only ever sets to true and never clears.
 */
class ConnectSavedDeviceScanListener(private val mac: String, private val flag: Ref.BooleanRef, private val service: SSeriesBleService, private val deviceInfo: PlatformSupportDevice) : Scanner.OnScanListener {
    override fun onScanResult(device: BluetoothDevice?) {
        device?.let {
            if (device.address == mac) {
                flag.element = true
            }
        }
    }

    override fun onScanFinished() {
        if (flag.element) {
            service.bindDevice(deviceInfo, true)
        } else {
            deviceInfo.mac = null
            service.bindDevice(deviceInfo, true)
            BaseService.liveConnectingDeviceState.postValue(134)
        }
        service.sScanner.removeOnScanListener(service.checkScannerListener)
    }

    override fun onScanFailed(errorCode: Int) {
        BaseService.liveConnectingDeviceState.postValue(134)
        service.sScanner.removeOnScanListener(service.checkScannerListener)
    }
}
