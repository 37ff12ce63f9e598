/*
 * Handles the outcome of binding a device. On success it pushes personal info to the device and,
 * in a coroutine scoped to the service, syncs the device to the cloud. Only a successful sync
 * saves the config, sets listeners and starts the watchdog; a failed one shows the error and
 * disconnects. Both paths post progress codes to the shared connecting-state LiveData and remove
 * the service's connection listener from the shared client.
 */
package com.zenvolix.bestlink.module.connect.sSeries

import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.entity.PlatformSupportDevice
import com.zenvolix.bestlink.module.connect.BaseService
import com.zenvolix.bestlink.network.getErrorMsg
import com.zenvolix.bestlink.tools.isRunning
import com.jstudio.jkit.LogKit
import com.jstudio.jkit.ToastKit
import com.talbeto.sdk.Callback
import kotlinx.coroutines.delay

class BindDeviceCallback(
    private val service: SSeriesBleService,
    private val isReconnect: Boolean,
    private val deviceInfo: PlatformSupportDevice
) : Callback<Void?> {

    /** TGCommandManager.bind answers onSuccess only once the watch has accepted the bind (result 0). */
    override fun onSuccess(result: Void?) {
        //绑定成功
        BaseService.liveConnectingDeviceState.postValue(33)
        service.syncPersonalInfoToDevice()
        service.rxLifeScope.launch {
            // Suspends until the sync ends; first tells whether it succeeded, and second, when
            // present, supplies the message shown on failure.
            val pair = service.syncDeviceToCloud(deviceInfo)
            if (pair.first) {
                BaseService.liveConnectingDeviceState.postValue(38)
                service.saveConfig(deviceInfo = deviceInfo)
                BaseService.liveConnectingDeviceState.postValue(139)
                service.setListener()
                // Skips starting a watchdog when the current one already reports running.
                if (!service.watchDogJob.isRunning()) {
                    service.activeWatchDogForConnection()
                }
            } else {
                BaseService.liveConnectingDeviceState.postValue(137)
                delay(1000L)
                pair.second?.let { ToastKit.show(it.getErrorMsg()) }
                service.disconnectDevice(isReconnect)
            }

        }
        SSeriesBleService.sClient.removeConnectionCallback(service.connectListener)//移除连接回调
    }

    override fun onFailure(p0: Throwable?) {
        LogKit.d("Manager.bind()", "$p0")
        BaseService.liveConnectingDeviceState.postValue(134)
        SSeriesBleService.sClient.removeConnectionCallback(service.connectListener)//移除连接回调
        service.disconnectDevice(isReconnect)
    }

}
