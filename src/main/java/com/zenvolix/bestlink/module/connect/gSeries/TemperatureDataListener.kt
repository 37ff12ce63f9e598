/*
 * Collects temperature records from the SDK, which arrive in batches, into the caller's list. When
 * the origin read completes, it resumes the waiting coroutine with that list. The hasResumed flag,
 * shared with the caller, stops a repeated completion callback from resuming a second time.
 * Progress callbacks do nothing.
 */
package com.zenvolix.bestlink.module.connect.gSeries

import com.jstudio.jkit.LogKit
import com.evmero.protocol.listener.data.ITemptureDataListener
import com.evmero.protocol.model.datas.TemptureData
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

class TemperatureDataListener(
    val temperatureData: ArrayList<TemptureData>,
    val hasResumed: Ref.BooleanRef,
    val continuation: Continuation<List<TemptureData>>,
) : ITemptureDataListener {
    override fun onTemptureDataListDataChange(p0: MutableList<TemptureData>?) {
        // Null batches are skipped. The logged figure is the total of all records collected so
        // far.
        if (p0 != null) {
            temperatureData.addAll(p0)
        }
        LogKit.w(javaClass.simpleName, "读取温度数据，已读取${temperatureData.size}条")
    }

    override fun onReadOriginProgress(p0: Float) {

    }

    override fun onReadOriginComplete() {
        // the continuation may only be resumed once
        if (!hasResumed.element) {
            continuation.resume(temperatureData)
            hasResumed.element = true
        }
    }

    override fun onReadOriginProgressDetail(p0: Int, p1: String?, p2: Int, p3: Int) {

    }


}
