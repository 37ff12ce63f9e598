/*
 * Guards selectPhoto behind the camera and external-storage write permissions.
 * selectPhotoWithPermissionCheck calls selectPhoto at once if both permissions are held, and
 * otherwise requests them under its own request code. The fragment's permission result callback
 * must forward to onRequestPermissionsResult, which reruns selectPhoto on grant and otherwise
 * chooses between onShowRationale and onPermissionDenied.
 */
@file:JvmName("UploadReportFragmentPermissionsDispatcher")

package com.zenvolix.bestlink.module.report

import android.Manifest
import permissions.dispatcher.PermissionUtils

private const val REQUEST_SELECTPHOTO = 24

private val PERMISSION_SELECTPHOTO = arrayOf(
    Manifest.permission.CAMERA,
    Manifest.permission.WRITE_EXTERNAL_STORAGE
)


internal fun UploadReportFragment.selectPhotoWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_SELECTPHOTO)) {
        selectPhoto()
    } else {
        requestPermissions(
            PERMISSION_SELECTPHOTO,
            REQUEST_SELECTPHOTO
        )
    }
}

internal fun UploadReportFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_SELECTPHOTO -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                selectPhoto()
            } else {
                // If shouldShowRequestPermissionRationale returns false after the denial,
                // onShowRationale runs; if it returns true, onPermissionDenied runs.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_SELECTPHOTO)) {
                    onShowRationale()
                } else {
                    onPermissionDenied()
                }
            }
        }
    }
}
