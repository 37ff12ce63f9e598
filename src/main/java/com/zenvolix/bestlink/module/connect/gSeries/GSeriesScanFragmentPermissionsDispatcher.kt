/*
 * Runs the fragment's scan and scanForS actions only once their runtime permissions are held. Each
 * entry point checks the permissions itself and either runs the action at once or requests the
 * permissions under its own request code. The fragment must pass its permission results to
 * onRequestPermissionsResult, which uses that code to run the action or call a rationale or deny
 * handler.
 */
@file:JvmName("GSeriesScanFragmentPermissionsDispatcher")

package com.zenvolix.bestlink.module.connect.gSeries

import android.Manifest
import permissions.dispatcher.PermissionUtils

/**
 * The two codes must differ so a result is routed back to the action that asked for it.
 */
private const val REQUEST_SCAN = 10
private const val REQUEST_SCANFORS = 11

private val PERMISSION_SCAN = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
/**
 * scanForS needs the Bluetooth scan and connect permissions on top of location, so it cannot share
 * the scan request.
 */
private val PERMISSION_SCANFORS = arrayOf(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.BLUETOOTH_SCAN,
    Manifest.permission.BLUETOOTH_CONNECT
)

fun GSeriesScanFragment.scanWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_SCAN)) {
        scan()
    } else {
        requestPermissions(PERMISSION_SCAN, REQUEST_SCAN)
    }
}

fun GSeriesScanFragment.scanForSWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_SCANFORS)) {
        scanForS()
    } else {
        requestPermissions(PERMISSION_SCANFORS, REQUEST_SCANFORS)
    }
}

/**
 * A request code other than the two above is ignored. If any permission was refused, the rationale
 * handler runs when the system reports no rationale should be shown, and the deny handler runs
 * otherwise.
 */
fun GSeriesScanFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_SCAN -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                scan()
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_SCAN)) {
                onShowRationale()
            } else {
                onDenyGrantLocationPermission()
            }
        }
        REQUEST_SCANFORS -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                scanForS()
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_SCANFORS)) {
                onShowBluetoothRationale()
            } else {
                onDenyGrantBluetoothPermission()
            }
        }
    }
}
