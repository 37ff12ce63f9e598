/*
 * Notification callback that ends the connect wait, resuming true only when both the stored
 * connect code and the notify code are 0.
 */
package com.zenvolix.bestlink.module.connect.gSeries

import com.jstudio.jkit.LogKit
import com.evmero.protocol.listener.base.INotifyResponse
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

internal class GSeriesBleServiceNotifyResponse (
    private val connectResponseCode: Ref.IntRef,
    private val service: GSeriesBleService,
    private val continuation: Continuation<Boolean>
) : INotifyResponse {
    override fun notifyState(code: Int) {

        // For example, connect code 0 with notify code 3 resumes false, and so does any nonzero
        // connect code.
        if (connectResponseCode.element == 0 && code == 0) {
            LogKit.d(service.javaClass.simpleName, "监听成功, connectResponseCode: ${connectResponseCode.element}, notifyCode: $code")
            continuation.resume(true)
        } else {
            LogKit.d(service.javaClass.simpleName, "监听失败，重新连接, connectResponseCode: ${connectResponseCode.element}, notifyCode: $code")
            continuation.resume(false)
        }
    }
}
