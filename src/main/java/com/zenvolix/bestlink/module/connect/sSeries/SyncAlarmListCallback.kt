/*
 * Hands a delivered alarm list to the caller's lambda. A null list returns early without calling
 * it, and failures are only logged.
 */
package com.zenvolix.bestlink.module.connect.sSeries

import com.jstudio.jkit.LogKit
import com.talbeto.sdk.Callback
import com.talbeto.sdk.bean.TGAlarm

internal class SyncAlarmListCallback(private val getAlarms: (List<TGAlarm>) -> Unit) :
    Callback<List<TGAlarm>> {
    override fun onSuccess(p0: List<TGAlarm>?) {
        getAlarms(p0 ?: return)
    }

    override fun onFailure(p0: Throwable?) {
        LogKit.d("javaClass.simpleName", "获取闹钟列表失败")
    }

}
