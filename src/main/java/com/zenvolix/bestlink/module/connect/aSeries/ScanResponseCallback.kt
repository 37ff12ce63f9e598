/*
 * Resumes a waiting scan with true when a scanned device with the wanted MAC appears, and stops
 * the scan. It shares isResumed with ScanTimeoutRunnable, so only the first of the two resumes.
 */
package com.zenvolix.bestlink.module.connect.aSeries

import com.yucheng.ycbtsdk.YCBTClient
import com.yucheng.ycbtsdk.bean.ScanDeviceBean
import com.yucheng.ycbtsdk.response.BleScanResponse
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

internal class ScanResponseCallback(private val macAddress: String, private val isResumed: Ref.BooleanRef, private val continuation: Continuation<Boolean>) : BleScanResponse {
    override fun onScanResponse(code: Int, device: ScanDeviceBean?) {
        if (null == device) {
            return
        }
        val name = device.deviceName ?: return
        val address = device.deviceMac ?: return
        // Devices named with the literal "NULL" are skipped, as are later matches once resumed.
        if ("NULL" != name && address == macAddress && !isResumed.element) {
            YCBTClient.stopScanBle()
            continuation.resume(true)
            isResumed.element = true
        }
    }
}
