/*
 * Logs each find-device state the SDK reports at debug level: found, finding, not found, and not
 * supported by the phone. It keeps no state and takes no other action.
 */
package com.zenvolix.bestlink.module.connect.gSeries

import com.jstudio.jkit.LogKit
import com.evmero.protocol.listener.data.IFindDevicelistener

class StartFindDeviceListener : IFindDevicelistener {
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
