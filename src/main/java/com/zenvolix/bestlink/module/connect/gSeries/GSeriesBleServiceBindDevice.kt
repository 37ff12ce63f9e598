/*
 * Runs one device bind as a suspend sequence: an optional reconnect check and scan, BLE connect,
 * password auth, pushing personal info to the device, then cloud registration. Each stage posts a
 * code to liveConnectingDeviceState. A failing stage posts its own failure code, waits one second,
 * calls disconnectDevice with isReconnect and returns, so no later stage runs.
 */
package com.zenvolix.bestlink.module.connect.gSeries

import android.Manifest
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.entity.PlatformSupportDevice
import com.zenvolix.bestlink.module.connect.BaseService
import com.zenvolix.bestlink.network.getErrorMsg
import com.zenvolix.bestlink.tools.isBluetoothTurnOn
import com.zenvolix.bestlink.tools.isGpsOpen
import com.zenvolix.bestlink.tools.isRunning
import com.zenvolix.bestlink.tools.showErrorToast
import com.jstudio.jkit.ToastKit
import kotlinx.coroutines.delay
import permissions.dispatcher.PermissionUtils

internal suspend fun GSeriesBleService.bindDeviceFlow(
    isReconnect: Boolean,
    mac: String,
    name: String,
    password: String,
    deviceInfo: PlatformSupportDevice
) {
    // numeric connection step codes observed by the UI
    BaseService.liveConnectingDeviceState.postValue(32)
    // Only a reconnect checks location permission, GPS and Bluetooth and rescans by MAC; a first
    // bind goes straight to connectDevice. Each missing precondition posts 134 and returns without
    // calling disconnectDevice.
    if (isReconnect) {
        if (!PermissionUtils.hasSelfPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            ToastKit.show(R.string.lack_of_location_permission)
            BaseService.liveConnectingDeviceState.postValue(134)
            return
        }
        if (!isGpsOpen(this)) {
            ToastKit.show(R.string.gps_required)
            BaseService.liveConnectingDeviceState.postValue(134)
            return
        }
        if (!isBluetoothTurnOn()) {
            ToastKit.show(R.string.need_to_turn_on_bt)
            BaseService.liveConnectingDeviceState.postValue(134)
            return
        }
        // The scan result is ignored, so connectDevice still runs if the device was not found.
        findDeviceByMac(mac)
    }

    val connectToDeviceSuccess = connectDevice(mac, name)
    if (!connectToDeviceSuccess) {
        BaseService.liveConnectingDeviceState.postValue(134)
        delay(1000)
        disconnectDevice(isReconnect)
        return
    } else {
        BaseService.liveConnectingDeviceState.postValue(33)
    }

    val passwordAuthSuccess = authPassword(password)
    if (passwordAuthSuccess) {
        BaseService.liveConnectingDeviceState.postValue(36)
    } else {
        BaseService.liveConnectingDeviceState.postValue(135)
        delay(1000)
        disconnectDevice(isReconnect)
        return;
    }

    // Its result is not checked, so the cloud step runs either way.
    syncPersonalInfoToDevice()

    val syncDeviceSuccess = syncDeviceToCloud(deviceInfo)
    if (syncDeviceSuccess.first) {
        BaseService.liveConnectingDeviceState.postValue(38)
        saveConfig(deviceInfo)
        // 139 is posted only after saveConfig returns and before setListener runs.
        BaseService.liveConnectingDeviceState.postValue(139)
        setListener()
    } else {
        BaseService.liveConnectingDeviceState.postValue(137)
        delay(1000)
        syncDeviceSuccess.second?.let { showErrorToast(it.getErrorMsg()) }
        disconnectDevice(isReconnect)
        return
    }

    // Skips starting a second watchdog when one is already running.
    if (!watchDogJob.isRunning()) {
        activeWatchDogForConnection()
    }
}
