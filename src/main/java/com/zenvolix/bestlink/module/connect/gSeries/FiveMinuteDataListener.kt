/*
 * Collects five-minute origin records from the device SDK into a list the caller owns, then hands
 * that list to a suspended coroutine when the read finishes. Batches arrive through
 * onOriginFiveMinuteListDataChange and are appended. onReadOriginComplete resumes the
 * continuation, and the shared hasResumed flag makes any later completion callback do nothing. The
 * HRV, SpO2, half-hour and progress callbacks are empty.
 */
package com.zenvolix.bestlink.module.connect.gSeries

import com.jstudio.jkit.LogKit
import com.evmero.protocol.listener.data.IOriginData3Listener
import com.evmero.protocol.model.datas.HRVOriginData
import com.evmero.protocol.model.datas.OriginData3
import com.evmero.protocol.model.datas.OriginHalfHourData
import com.evmero.protocol.model.datas.Spo2hOriginData
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

class FiveMinuteDataListener(
    val fiveMinuteData: ArrayList<OriginData3>,
    val hasResumed: Ref.BooleanRef,
    val continuation: Continuation<List<OriginData3>>,
) : IOriginData3Listener {
    override fun onOriginHRVOriginListDataChange(p0: MutableList<HRVOriginData>?) {

    }

    override fun onReadOriginComplete() {
        // the continuation may only be resumed once
        if (!hasResumed.element) {
            continuation.resume(fiveMinuteData)
            hasResumed.element = true
        }
    }

    override fun onOriginSpo2OriginListDataChange(p0: MutableList<Spo2hOriginData>?) {

    }

    override fun onReadOriginProgress(p0: Float) {

    }

    override fun onOriginHalfHourDataChange(p0: OriginHalfHourData?) {

    }

    override fun onOriginFiveMinuteListDataChange(p0: MutableList<OriginData3>?) {
        // A null batch is skipped, but the running total is still logged. For example, batches of
        // 12 and then 8 log totals of 12 and 20.
        if (p0 != null) {
            fiveMinuteData.addAll(p0)
        }
        LogKit.w(javaClass.simpleName, "读取5分钟数据，已读取${fiveMinuteData.size}条")
    }

    override fun onReadOriginProgressDetail(p0: Int, p1: String?, p2: Int, p3: Int) {

    }
}
