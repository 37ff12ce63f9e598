/*
 * Receives a result with no payload and writes one fixed debug message for success and another for
 * failure.
 */
package com.zenvolix.bestlink.module.connect.sSeries

import com.jstudio.jkit.LogKit
import com.talbeto.sdk.Callback

/**
 * Only logs the outcome.
 */
class ConfigAlarmClockCallback: Callback<Void?> {

    override fun onSuccess(p0: Void?) {
        LogKit.d("javaClass.simpleName", "闹钟设置成功")
    }

    override fun onFailure(p0: Throwable?) {
        LogKit.d("javaClass.simpleName", "闹钟设置失败")
    }

}
