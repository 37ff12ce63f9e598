/*
 * Connection callback that stores the connect code in a shared IntRef and fails the waiting
 * coroutine early; a successful connect is left for the notify callback to report.
 */
package com.zenvolix.bestlink.module.connect.gSeries

import com.inuker.bluetooth.library.model.BleGattProfile
import com.jstudio.jkit.LogKit
import com.evmero.protocol.listener.base.IConnectResponse
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

internal class GSeriesBleServiceConnectResponse(
    private val connectResponseCode: Ref.IntRef,
    private val service: GSeriesBleService,
    private val continuation: Continuation<Boolean>
) : IConnectResponse {
    override fun connectState(code: Int, profile: BleGattProfile?, isOadModel: Boolean) {
        // Stored before branching so the notify callback, which shares this ref, can see whether
        // the connect succeeded.
        connectResponseCode.element = code
        if (code == 0) {
            LogKit.d(service.javaClass.simpleName, "连接成功，code: $code, isOadModel：$isOadModel")
        } else {
            LogKit.d(service.javaClass.simpleName, "连接失败, code: $code")
            continuation.resume(false)
        }
    }
}
