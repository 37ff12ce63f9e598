/*
 * Adds sleep records, which arrive one at a time, to the caller's list. When the sleep read
 * completes, it resumes the waiting coroutine with that same list. Progress callbacks are ignored.
 */
package com.zenvolix.bestlink.module.connect.gSeries

import com.jstudio.jkit.LogKit
import com.evmero.protocol.listener.data.ISleepDataListener
import com.evmero.protocol.model.datas.SleepData
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class SleepDataListener(
    val sleepData: ArrayList<SleepData>,
    val continuation: Continuation<List<SleepData>>
) : ISleepDataListener {
    override fun onSleepDataChange(p0: String?, p1: SleepData?) {
        // Null records are dropped, but the running count is still logged.
        if (p1 != null) {
            sleepData.add(p1)
        }
        LogKit.w(javaClass.simpleName, "读取睡眠时长数据，已读取${sleepData.size}条")
    }

    override fun onSleepProgress(p0: Float) {

    }

    override fun onSleepProgressDetail(p0: String?, p1: Int) {

    }

    override fun onReadSleepComplete() {
        continuation.resume(sleepData)
    }
}
