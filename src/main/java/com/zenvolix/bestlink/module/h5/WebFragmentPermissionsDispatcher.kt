/*
 * Gates the fragment's openFileChooser behind camera and storage permissions. The check opens the
 * chooser at once or requests both permissions under one request code, and the result handler acts
 * only on that code.
 */
package com.zenvolix.bestlink.module.h5

import android.Manifest
import permissions.dispatcher.PermissionUtils

/**
 * Used for both the request and the result handler, so results arriving with any other code do
 * nothing here.
 */
private const val REQUEST_OPENFILECHOOSER = 25

private val PERMISSION_OPENFILECHOOSER =
    arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)

fun WebFragment.openFileChooserWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(
            requireActivity(),
            *PERMISSION_OPENFILECHOOSER
        )
    ) {
        openFileChooser()
    } else {
        requestPermissions(
            PERMISSION_OPENFILECHOOSER,
            REQUEST_OPENFILECHOOSER
        )
    }
}

fun WebFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_OPENFILECHOOSER -> {
            // Opens the chooser only if every granted result passes the check.
            if (PermissionUtils.verifyPermissions(
                    *grantResults
                )
            ) {
                openFileChooser()
            } else {
                if (!PermissionUtils.shouldShowRequestPermissionRationale(
                        this,
                        *PERMISSION_OPENFILECHOOSER
                    )
                ) {
                    onShowRationale()
                } else {
                    onPermissionDenied()
                }
            }
        }
    }
}
