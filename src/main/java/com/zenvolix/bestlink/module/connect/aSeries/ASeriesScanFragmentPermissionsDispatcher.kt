/*
 * Runs runtime permission checks before the two scan entry points of ASeriesScanFragment. Each
 * WithPermissionCheck function scans at once if it already holds its permission set; otherwise it
 * asks for that set under its own request code. onRequestPermissionsResult uses that code to
 * choose between starting the scan and calling the matching denial handler. Codes 2 and 3 must
 * stay distinct, and the fragment has to pass its permission result into this function.
 */
package com.zenvolix.bestlink.module.connect.aSeries

import permissions.dispatcher.PermissionUtils

private const val REQUEST_SCAN = 2

private val PERMISSION_SCAN = arrayOf("android.permission.ACCESS_FINE_LOCATION")

fun ASeriesScanFragment.scanWithPermissionCheck() {
    // True only when every permission in the array is already granted.
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_SCAN)) {
        scan()
    } else {
        // Uses the fragment's requestPermissions, so the answer arrives in the fragment's result
        // callback with REQUEST_SCAN.
        requestPermissions(PERMISSION_SCAN, REQUEST_SCAN)
    }
}

private const val REQUEST_SCANFORS = 3

/**
 * Adds the Bluetooth scan and connect runtime permissions from Android 12 to fine location, and
 * all three must be granted.
 */
private val PERMISSION_SCANFORS = arrayOf(
    "android.permission.ACCESS_FINE_LOCATION", "android.permission.BLUETOOTH_SCAN",
    "android.permission.BLUETOOTH_CONNECT"
)

fun ASeriesScanFragment.scanForSWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_SCANFORS)) {
        scanForS()
    } else {
        requestPermissions(PERMISSION_SCANFORS, REQUEST_SCANFORS)
    }
}

/** 动态扫描蓝牙设备需要的权限，运行时权限的处理 */
fun ASeriesScanFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    // Result codes other than these two are ignored.
    when (requestCode) {
        REQUEST_SCAN -> {
            // The scan starts only if every entry in grantResults is a grant.
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                scan()
            } else {
                if (!PermissionUtils.shouldShowRequestPermissionRationale(
                        this, *PERMISSION_SCAN
                    )
                ) {
                    onShowRationale()
                } else {
                    onDenyGrantLocationPermission()
                }
            }
        }
        REQUEST_SCANFORS -> {
            // A denial in this flow closes the screen through the denial callback.
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                scanForS()
            } else {
                onDenyGrantBluetoothPermission()
            }
        }
    }
}
