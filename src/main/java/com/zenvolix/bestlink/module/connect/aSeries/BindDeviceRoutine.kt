/*
 * Runs the bind or reconnect sequence for one device through ASeriesBleService and reports
 * progress by posting numeric codes to BaseService.liveConnectingDeviceState. A reconnect first
 * checks location permission, GPS and Bluetooth, posting 135 and stopping at the first failure,
 * then scans for the device by MAC. Both paths then connect, sync the device to the cloud, and
 * push personal info, settings, language, weather and the data listener, with 300 ms pauses
 * between steps. A failed connect (134) or cloud sync (137) ends the sequence early.
 */
package com.zenvolix.bestlink.module.connect.aSeries

import android.Manifest
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.entity.PlatformSupportDevice
import com.zenvolix.bestlink.module.connect.BaseService
import com.zenvolix.bestlink.network.HttpKit
import com.zenvolix.bestlink.network.getErrorMsg
import com.zenvolix.bestlink.tools.isBluetoothTurnOn
import com.zenvolix.bestlink.tools.isGpsOpen
import com.zenvolix.bestlink.tools.isRunning
import com.zenvolix.bestlink.tools.showErrorToast
import com.jstudio.jkit.ToastKit
import com.yucheng.ycbtsdk.YCBTClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import permissions.dispatcher.PermissionUtils

internal class BindDeviceRoutine(private val isReconnect: Boolean, private val service: ASeriesBleService, private val deviceInfo: PlatformSupportDevice) {

    suspend fun execute() {
        if (isReconnect) {
            if (!PermissionUtils.hasSelfPermissions(service, Manifest.permission.ACCESS_FINE_LOCATION)) {
                ToastKit.show(R.string.lack_of_location_permission)
                BaseService.liveConnectingDeviceState.postValue(135)
                return
            }
            if (!isGpsOpen(service)) {
                ToastKit.show(R.string.gps_required)
                BaseService.liveConnectingDeviceState.postValue(135)
                return
            }
            if (!isBluetoothTurnOn()) {
                ToastKit.show(R.string.need_to_turn_on_bt)
                BaseService.liveConnectingDeviceState.postValue(135)
                return
            }
            //重连需要优先扫描结果
            service.findDeviceByMac(deviceInfo.mac ?: return)
        }
        // The state listener is registered before connectDevice, so it is in place during the
        // connection attempt.
        YCBTClient.registerBleStateChange(service.mBleStateChange)
        BaseService.liveConnectingDeviceState.postValue(32)

        val connectDeviceResult = service.connectDevice(deviceInfo.mac!!, deviceInfo.deviceName ?: "")
        if (!connectDeviceResult) {
            BaseService.liveConnectingDeviceState.postValue(134)
            return
        }
        BaseService.liveConnectingDeviceState.postValue(33)

        //同步数据
        val cResult = service.syncDeviceToCloud(deviceInfo)
        // first is the success flag and second an optional error. On failure, 137 is posted, the
        // error message is toasted after a 1 s pause, and the device is disconnected with the same
        // reconnect flag.
        if (!cResult.first) {
            BaseService.liveConnectingDeviceState.postValue(137)
            delay(1000)
            cResult.second?.let { showErrorToast(it.getErrorMsg()) }
            service.disconnectDevice(isReconnect)
            return
        }

        delay(300)
        service.syncPersonalInfoToDevice()

        delay(300)
        ASeriesBleService.getDeviceInfo()
        delay(300)
        //初始化设备配置
        withContext(Dispatchers.IO) {
            service.initDeviceSetting()
        }
        BaseService.liveConnectingDeviceState.postValue(38)
        service.saveConfig(deviceInfo)

        delay(300)
        // A currentLanguage of "EN" sends 0, and any other value sends 1.
        ASeriesBleService.settingLanguage(if (HttpKit.currentLanguage != "EN") 1 else 0)
        delay(300)
        service.syncWeatherData()

        delay(300)
        //注册数据变化监听器
        ASeriesBleService.setDeviceToPhoneDataListener()
        BaseService.liveConnectingDeviceState.postValue(139)
        // The watchdog starts only when its job is not already running, so a repeated bind does
        // not start a second one.
        if (!service.watchDogJob.isRunning()) {
            service.activeWatchDogForConnection()
        }
    }

}
