/*
 * Checks that Bluetooth can be used from an activity and leads the user to turn on what is
 * missing. checkBluetooth runs its checks in a fixed order and stops at the first one that fails,
 * showing a dialog or launching the enable request. The helpers read the default adapter and
 * LocationManager, and goToGpsSetting opens location settings, falling back to general settings.
 */
package com.zenvolix.bestlink.tools

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.jstudio.jkit.IntentKit
import com.jstudio.jkit.ToastKit

fun isBluetoothSupported(): Boolean {
    return BluetoothAdapter.getDefaultAdapter() != null
}

fun isBluetoothTurnOn(): Boolean {
    // With no adapter, Bluetooth counts as off.
    val ba = BluetoothAdapter.getDefaultAdapter() ?: return false
    return ba.isEnabled
}

/**
 * 1. check if ble hardware support
 * 2. check if bluetooth open accessible for us
 * 3. check if gps opened
 * 4. check if bluetooth opened, if not, send turn on intent
 *
 * @return true: bluetooth checking completed and bluetooth turned on
 *         false: bluetooth checking not completed or bluetooth not turn on
 */
fun checkBluetooth(
    activity: CommonActivity,
    turnOnBleResult: ActivityResultLauncher<Intent>
): Boolean {
    // The first two failures end the screen: the dialog can't be cancelled, and confirming it
    // finishes the activity.
    if (!isBluetoothSupported()) {
        activity.newAlertDialog(R.string.no_ble_function, confirm = {
            activity.finish()
        }, yesRes = R.string.i_know, noRes = 0).setCancelable(false)
        return false
    }
    val turnBtOnIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
    // This is the same intent launched at the end to turn Bluetooth on, so it is tested here
    // first.
    if (!IntentKit.isAccessible(turnBtOnIntent, activity)) {
        activity.newAlertDialog(R.string.unable_to_connect_without_bt, confirm = {
            activity.finish()
        }, yesRes = R.string.i_know, noRes = 0).setCancelable(false)
        return false
    }
    // Location being off does not end the screen; the dialog offers settings and shows a toast if
    // neither settings screen could start.
    if (!isGpsOpen(activity)) {
        activity.newAlertDialog(R.string.gps_required, confirm = {
            if (!activity.goToGpsSetting()) {
                ToastKit.show(R.string.navigate_to_sys_setting_failed)
            }
        }, yesRes = R.string.go_to_open).setCancelable(false)
        return false
    }
    return if (isBluetoothTurnOn()) {
        true
    } else {
        // Returns false right after launching, so the outcome only comes back through the
        // launcher's result callback.
        turnOnBleResult.launch(turnBtOnIntent)
        false
    }
}

/**
 * Either GPS or network location being on is enough; with no LocationManager, location counts as
 * off.
 */
fun isGpsOpen(context: Context): Boolean {
    val locationManager =
        ContextCompat.getSystemService(context, LocationManager::class.java) ?: return false
    // 判断GPS或网络定位是否开启
    val ok = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    val wakeNet = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    return ok || wakeNet
}

fun Activity.goToGpsSetting(): Boolean {
    return try {
        startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0)
        true
    } catch (e: Exception) {
        // If the location settings screen can't start, it tries the general settings screen; it
        // returns false only when both fail.
        try {
            startActivityForResult(Intent(Settings.ACTION_SETTINGS), 0)
            true
        } catch (e: Exception) {
            false
        }
    }
}
