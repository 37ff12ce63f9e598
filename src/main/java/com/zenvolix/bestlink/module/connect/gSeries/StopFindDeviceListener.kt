/*
 * Logs every find-device state callback at debug level under this class's name and does nothing
 * else. Its behavior matches StartFindDeviceListener exactly.
 */
package com.zenvolix.bestlink.module.connect.gSeries

import com.jstudio.jkit.LogKit
import com.evmero.protocol.listener.data.IFindDevicelistener

class StopFindDeviceListener : IFindDevicelistener {
    override fun findedDevice() {
        LogKit.d(javaClass.simpleName,"founded")
    }

    override fun findingDevice() {
        LogKit.d(javaClass.simpleName,"finding")
    }

    override fun unFindDevice() {
        LogKit.d(javaClass.simpleName,"unfind")
    }

    override fun unSupportFindDeviceByPhone() {
        LogKit.d(javaClass.simpleName,"not support")
    }
}
