@file:JvmName("PersonalDetailActivityPermissionsDispatcher")

package com.zenvolix.bestlink.module.home.personal

import android.Manifest.permission
import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

/**
 * This code must match the branch in onRequestPermissionsResult. Other request codes are ignored
 * there.
 */
private const val REQUEST_SELECTPHOTO = 15

private val PERMISSION_SELECTPHOTO =
    arrayOf(permission.CAMERA, permission.WRITE_EXTERNAL_STORAGE)

internal fun PersonalDetailActivity.selectPhotoWithPermissionCheck() {
    // Both camera and storage must already be granted; otherwise both are requested together.
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_SELECTPHOTO)) {
        selectPhoto()
    } else {
        ActivityCompat.requestPermissions(
            this,
            PERMISSION_SELECTPHOTO, REQUEST_SELECTPHOTO
        )
    }
}

internal fun PersonalDetailActivity.onRequestPermissionsResult(
    requestCode: Int,
    grantResults: IntArray
) {
    when (requestCode) {
        REQUEST_SELECTPHOTO -> {
            // Every requested permission must be granted before selectPhoto runs.
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                // permission has been granted, continue as usual
                selectPhoto()
            } else {
                if (!PermissionUtils.shouldShowRequestPermissionRationale(
                        this,
                        *PERMISSION_SELECTPHOTO
                    )
                ) {
                    // 点击了“拒绝并且不再提醒”
                    onShowRationale()
                } else {
                    // 点击了“拒绝”
                    onPermissionDenied()
                }
            }
        }
    }
}
