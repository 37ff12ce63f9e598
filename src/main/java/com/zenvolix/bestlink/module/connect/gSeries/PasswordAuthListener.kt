/*
 * Turns the device's password-check reply into a Boolean resume of a waiting coroutine.
 * CHECK_AND_TIME_SUCCESS or CHECK_SUCCESS publishes the PwdData through
 * GSeriesBleService.livePasswordSetting and resumes with true. CHECK_FAIL logs and resumes with
 * false.
 */
package com.zenvolix.bestlink.module.connect.gSeries

import com.jstudio.jkit.LogKit
import com.evmero.protocol.listener.data.IPwdDataListener
import com.evmero.protocol.model.datas.PwdData
import com.evmero.protocol.model.enums.EPwdStatus
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class PasswordAuthListener(
    private val continuation: Continuation<Boolean>,
    private val service: GSeriesBleService
) : IPwdDataListener {
    override fun onPwdDataChange(data: PwdData) {
        if (EPwdStatus.CHECK_AND_TIME_SUCCESS == data.getmStatus() || EPwdStatus.CHECK_SUCCESS == data.getmStatus()) {
            GSeriesBleService.livePasswordSetting.postValue(data)
            continuation.resume(true)
            return
        } else if (EPwdStatus.CHECK_FAIL == data.getmStatus()) {
            continuation.resume(false)
            LogKit.e(service.javaClass.simpleName, "")

            return
        } else {
            // Any status other than the three checked above also resumes with false.
            continuation.resume(false)

        }
    }
}
