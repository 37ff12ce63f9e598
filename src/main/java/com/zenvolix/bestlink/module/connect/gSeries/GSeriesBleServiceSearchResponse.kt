/*
 * Scan callback that resumes true when the target MAC is seen, or false when the scan stops
 * without it; the shared isResumed flag limits it to one resume.
 */
package com.zenvolix.bestlink.module.connect.gSeries

import com.zenvolix.bestlink.basic.CommonApp
import com.inuker.bluetooth.library.search.SearchResult
import com.inuker.bluetooth.library.search.response.SearchResponse
import com.evmero.protocol.VPOperateManager
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

class GSeriesBleServiceSearchResponse(private val macAddress:String, private val isResumed: Ref.BooleanRef, private val continuation: Continuation<Boolean>) :
    SearchResponse {
    override fun onSearchStarted() {}

    override fun onDeviceFounded(device: SearchResult?) {
        // Devices with no address, no name, or the literal name "NULL" are skipped even if the MAC
        // matches.
        val mac = device?.address ?: return
        val name = device.name ?: return
        if ("NULL" == name) {
            return
        }
        if (mac == macAddress && !isResumed.element) {
            VPOperateManager.getMangerInstance(CommonApp.obtain()).stopScanDevice()
            continuation.resume(true)
            isResumed.element = true
        }
    }

    override fun onSearchStopped() {
        if (!isResumed.element) {
            continuation.resume(false)
        }
        // Set on every stop so later callbacks cannot resume again.
        isResumed.element = true
    }

    override fun onSearchCanceled() {}
}
