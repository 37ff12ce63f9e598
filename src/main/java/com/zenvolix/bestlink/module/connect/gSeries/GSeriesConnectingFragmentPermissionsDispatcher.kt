/*
 * Gates the two device-connect actions of GSeriesConnectingFragment behind runtime permissions.
 * Each WithPermissionCheck call runs its action at once when every listed permission is already
 * held; otherwise it asks the system for them. The fragment's permission result must then be
 * passed to onRequestPermissionsResult here so that the matching action runs.
 */
package com.zenvolix.bestlink.module.connect.gSeries

import android.Manifest
import permissions.dispatcher.PermissionUtils

private val PERMISSION_AGREETOCONNECTDEVICE = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

/**
 * onRequestPermissionsResult tells the two requests apart by this code, so 8 and 9 must stay
 * distinct.
 */
private const val REQUEST_AGREETOCONNECTDEVICE = 8

fun GSeriesConnectingFragment.agreeToConnectDeviceWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(requireActivity() , *PERMISSION_AGREETOCONNECTDEVICE)) {
        agreeToConnectDevice()
    } else {
        requestPermissions(PERMISSION_AGREETOCONNECTDEVICE, REQUEST_AGREETOCONNECTDEVICE)
    }
}

/**
 * Asks for location together with the two Bluetooth permissions, and verifyPermissions passes only
 * if all three are granted.
 */
private val PERMISSION_AGREETOCONNECTDEVICEFORS = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

private const val REQUEST_AGREETOCONNECTDEVICEFORS = 9

fun GSeriesConnectingFragment.agreeToConnectDeviceForSWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(requireActivity() , *PERMISSION_AGREETOCONNECTDEVICEFORS)) {
        agreeToConnectDeviceForS()
    } else {
        requestPermissions(PERMISSION_AGREETOCONNECTDEVICEFORS, REQUEST_AGREETOCONNECTDEVICEFORS)
    }
}

fun GSeriesConnectingFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when(requestCode) {
        REQUEST_AGREETOCONNECTDEVICE -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                agreeToConnectDevice()
            } else {
                // When the request is denied and the system would not show a rationale (for
                // example after the user chose not to be asked again), onShowRationale runs;
                // otherwise onDenyGrantLocationPermission runs.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_AGREETOCONNECTDEVICE)) {
                    onShowRationale()
                } else {
                    onDenyGrantLocationPermission()
                }
            }
        }
        REQUEST_AGREETOCONNECTDEVICEFORS -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                agreeToConnectDeviceForS()
            }
        }
    }
}
