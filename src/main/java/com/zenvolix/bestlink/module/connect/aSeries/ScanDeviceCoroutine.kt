/*
 * Runs a BLE scan for a given number of seconds. Each device seen for the first time, judged by
 * MAC, is added to the shared list, which is then republished; when the wait ends, state 23 is
 * posted.
 */
package com.zenvolix.bestlink.module.connect.aSeries

import com.zenvolix.bestlink.module.connect.BaseService
import com.yucheng.ycbtsdk.YCBTClient
import com.yucheng.ycbtsdk.bean.ScanDeviceBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun Int.scanDeviceCoroutine() {
    withContext(Dispatchers.IO) {
        YCBTClient.startScanBle(::scanDeviceCallback, this@scanDeviceCoroutine)
        // The receiver is the scan length in seconds, so 10 waits 10000 ms before posting the
        // finished state.
        delay(this@scanDeviceCoroutine * 1000L)
        // scan finished
        BaseService.liveScanDeviceState.postValue(23)
    }
}

private fun scanDeviceCallback(code: Int, deviceInfo: ScanDeviceBean?) {
    deviceInfo ?: return
    // The flag stays true only if no listed device has the same MAC, so repeated sightings are
    // skipped.
    var isDeviceExist = true
    ASeriesBleService.mScanDeviceList.forEach {
        if (it.deviceMac == deviceInfo.deviceMac) isDeviceExist = false
    }
    if (isDeviceExist) {
        ASeriesBleService.mScanDeviceList.add(deviceInfo)
        ASeriesBleService.liveScanResultList.postValue(ASeriesBleService.mScanDeviceList)
    }
}
