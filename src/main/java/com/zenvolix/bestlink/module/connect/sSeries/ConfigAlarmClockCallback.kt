package com.zenvolix.bestlink.module.connect.sSeries

import com.jstudio.jkit.LogKit
import com.talbeto.sdk.Callback

/**
 * Only logs the outcome; the Int result value is never read.
 */
class ConfigAlarmClockCallback: Callback<Int> {

    override fun onSuccess(p0: Int?) {
        LogKit.d("javaClass.simpleName", "闹钟设置成功")
    }

    override fun onFailure(p0: Throwable?) {
        LogKit.d("javaClass.simpleName", "闹钟设置失败")
    }

}
