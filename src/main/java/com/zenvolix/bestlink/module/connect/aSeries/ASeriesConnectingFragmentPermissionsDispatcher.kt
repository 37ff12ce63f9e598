/*
 * Gates the fragment's two connect entry points behind runtime permissions. Each check either
 * calls its entry point at once or requests its permission array under its own request code. The
 * fragment's onRequestPermissionsResult forwards to the handler here, which uses the request code
 * to decide what to run.
 */
@file:JvmName("ASeriesConnectingFragmentPermissionsDispatcher")

package com.zenvolix.bestlink.module.connect.aSeries

import android.Manifest

import permissions.dispatcher.PermissionUtils

private const val REQUEST_AGREETOCONNECTDEVICE = 0

private val PERMISSION_AGREETOCONNECTDEVICE = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

private const val REQUEST_AGREETOCONNECTDEVICEFORS = 1

/**
 * The API 31+ set adds BLUETOOTH_SCAN and BLUETOOTH_CONNECT to fine location. All three must be
 * granted together.
 */
private val PERMISSION_AGREETOCONNECTDEVICEFORS = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

fun ASeriesConnectingFragment.agreeToConnectDeviceWithPermissionCheck() {
    if (!PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_AGREETOCONNECTDEVICE)) {
        requestPermissions(PERMISSION_AGREETOCONNECTDEVICE, REQUEST_AGREETOCONNECTDEVICE)
    } else {
        agreeToConnectDevice()
    }
}

fun ASeriesConnectingFragment.agreeToConnectDeviceForSWithPermissionCheck() {
    if (!PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_AGREETOCONNECTDEVICEFORS)) {
        requestPermissions(PERMISSION_AGREETOCONNECTDEVICEFORS, REQUEST_AGREETOCONNECTDEVICEFORS)
    } else {
        agreeToConnectDeviceForS()
    }
}

fun ASeriesConnectingFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_AGREETOCONNECTDEVICE -> {
            // Continues only when every requested permission was granted.
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                agreeToConnectDevice()
            } else {
                // When the system would not show a rationale, the settings dialog is opened.
                // Otherwise only a toast is shown.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_AGREETOCONNECTDEVICE)) {
                    onShowRationale()
                } else {
                    onDenyGrantLocationPermission()
                }
            }
        }
        // A denial for this request code leads to no dialog, toast or other action.
        REQUEST_AGREETOCONNECTDEVICEFORS -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                agreeToConnectDeviceForS()
            }
        }
    }
}
