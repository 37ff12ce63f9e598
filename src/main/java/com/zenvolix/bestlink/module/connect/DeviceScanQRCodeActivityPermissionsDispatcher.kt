/*
 * Runs the CAMERA permission flow for DeviceScanQRCodeActivity. initScanViewWithPermissionCheck
 * calls initScanView at once if the permission is held, and otherwise requests it with code 6. The
 * activity must pass its permission result to onRequestPermissionsResult here. That result then
 * leads to initScanView, onShowRationale or onCameraPermissionDenied.
 */
@file:JvmName("DeviceScanQRCodeActivityPermissionsDispatcher")

package com.zenvolix.bestlink.module.connect

import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

private const val REQUEST_INITSCANVIEW = 6

private val PERMISSION_INITSCANVIEW = arrayOf(
        "android.permission.CAMERA"
)
fun DeviceScanQRCodeActivity.initScanViewWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_INITSCANVIEW)) {
        initScanView()
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_INITSCANVIEW, REQUEST_INITSCANVIEW)
    }
}

fun DeviceScanQRCodeActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    // Results for any other request code are ignored.
    when (requestCode) {
        REQUEST_INITSCANVIEW -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                initScanView()
            } else {
                // After a denial, a false rationale flag usually means the user chose not to be
                // asked again. In that case onShowRationale runs, and otherwise
                // onCameraPermissionDenied runs.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_INITSCANVIEW)) {
                    onShowRationale()
                } else {
                    onCameraPermissionDenied()
                }
            }
        }
    }
}
