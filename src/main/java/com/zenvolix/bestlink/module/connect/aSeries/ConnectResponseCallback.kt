/*
 * Turns the SDK's connect callback into a suspended Boolean: the waiting coroutine resumes with
 * true for state 0 and with false for every other state.
 */
package com.zenvolix.bestlink.module.connect.aSeries

import com.jstudio.jkit.LogKit
import com.yucheng.ycbtsdk.response.BleConnectResponse
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class ConnectResponseCallback(private val continuation: Continuation<Boolean>) : BleConnectResponse {
    override fun onConnectResponse(state: Int) {
        when (state) {
            0 -> {
                LogKit.w(ASeriesBleService.TAG, "连接成功")
                continuation.resume(true)
            }
            1 -> {
                LogKit.w(ASeriesBleService.TAG, "连接失败")
                continuation.resume(false)
            }
            2 -> {
                LogKit.w(ASeriesBleService.TAG, "连接超时")
                continuation.resume(false)
            }
            else -> {
                LogKit.w(ASeriesBleService.TAG, "连接其他状态:$state")
                continuation.resume(false)
            }
        }
    }
}
