/*
 * Pairs each sport session header with the item batch that follows it and builds a
 * SingleSportRecordData from each pair. When the read completes, it resumes the waiting coroutine
 * with all built records. The header waits in the caller-shared temp ref between callbacks, so a
 * header must arrive before its items.
 */
package com.zenvolix.bestlink.module.connect.gSeries

import com.zenvolix.bestlink.entity.SingleSportRecordData
import com.jstudio.jkit.LogKit
import com.evmero.protocol.listener.data.ISportModelOriginListener
import com.evmero.protocol.model.datas.SportModelOriginHeadData
import com.evmero.protocol.model.datas.SportModelOriginItemData
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

class SportDataListener(
    val temp: Ref.ObjectRef<SportModelOriginHeadData?>,
    val uId: String,
    val deviceTypeDuid: String,
    val recordDataList: ArrayList<SingleSportRecordData>,
    val continuation: Continuation<List<SingleSportRecordData>>
) : ISportModelOriginListener {
    override fun onHeadChangeListListener(p0: SportModelOriginHeadData?) {
        if (p0 == null) {
            return
        }
        LogKit.w(javaClass.simpleName, "$p0")

        // Held until the next item batch. A second header that arrives before any items replaces
        // the first one.
        temp.element = p0
    }

    override fun onItemChangeListListener(p0: MutableList<SportModelOriginItemData>?) {
        if (p0 == null) {
            return
        }
        LogKit.w(javaClass.simpleName, "$p0")

        // An item batch with no pending header is discarded. If fromOriginalData returns null,
        // nothing is added.
        val element = temp.element
        if (element != null) {
            val data = SingleSportRecordData.fromOriginalData(uId, element, p0, deviceTypeDuid)
            data?.apply { recordDataList.add(this) }
        }
        // Cleared after every non-null item batch, so each header feeds at most one record.
        temp.element = null
    }

    override fun onReadOriginProgress(p0: Float) {

    }

    override fun onReadOriginComplete() {
        continuation.resume(recordDataList)
    }

    override fun onReadOriginProgressDetail(p0: Int, p1: String?, p2: Int, p3: Int) {

    }
}
