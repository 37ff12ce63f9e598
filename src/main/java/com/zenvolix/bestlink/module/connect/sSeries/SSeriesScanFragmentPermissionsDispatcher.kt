@file:JvmName("SSeriesScanFragmentPermissionsDispatcher")

package com.zenvolix.bestlink.module.connect.sSeries

import android.Manifest
import permissions.dispatcher.PermissionUtils

// Written by hand in the shape PermissionsDispatcher generates from the annotations (its processor does not run here).
private const val REQUEST_SCAN = 5
private val PERMISSION_SCAN = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
private const val REQUEST_SCANFORS = 6
private val PERMISSION_SCANFORS = arrayOf(
    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT
)

fun SSeriesScanFragment.scanWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_SCAN)) scan()
    else requestPermissions(PERMISSION_SCAN, REQUEST_SCAN)
}

fun SSeriesScanFragment.scanForSWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_SCANFORS)) scanForS()
    else requestPermissions(PERMISSION_SCANFORS, REQUEST_SCANFORS)
}

/**
 * After a denial with no rationale left to show, the rationale dialog points to the settings page;
 * otherwise the denial handler closes the screen.
 */
fun SSeriesScanFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_SCAN -> when {
            PermissionUtils.verifyPermissions(*grantResults) -> scan()
            !PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_SCAN) -> onShowLocationRationale()
            else -> onDenyGrantLocationPermission()
        }
        REQUEST_SCANFORS -> when {
            PermissionUtils.verifyPermissions(*grantResults) -> scanForS()
            !PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_SCANFORS) -> onShowBluetoothRationale()
            else -> onDenyGrantBluetoothPermission()
        }
    }
}
