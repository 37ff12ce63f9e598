/*
 * Runs getHangUpFun behind a runtime check for ANSWER_PHONE_CALLS. If the permission is held, it
 * calls it at once; otherwise it requests the permission with code 4. onRequestPermissionsResult
 * then sends that request's outcome to getHangUpFun, neverAskHangUpFun or deniedHangUpFun.
 */
@file:JvmName("ASeriesSocialSettingFragmentPermissionsDispatcher")

package com.zenvolix.bestlink.module.connect.aSeries

import android.Manifest
import android.annotation.SuppressLint
import permissions.dispatcher.PermissionUtils

private const val REQUEST_GETHANGUPFUN = 4
private val PERMISSION_GETHANGUPFUN = arrayOf(Manifest.permission.ANSWER_PHONE_CALLS)

internal fun ASeriesSocialSettingFragment.getHangUpFunWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(requireActivity(),
            *PERMISSION_GETHANGUPFUN)) {
        getHangUpFun()
    } else {
        requestPermissions(PERMISSION_GETHANGUPFUN, REQUEST_GETHANGUPFUN)
    }
}

@SuppressLint("NeedOnRequestPermissionsResult")
internal fun ASeriesSocialSettingFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    // Any other request code is ignored.
    when (requestCode) {
        REQUEST_GETHANGUPFUN -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                getHangUpFun()
            } else {
                // A denial with no rationale to show is treated as a "never ask again" state.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_GETHANGUPFUN)) {
                    neverAskHangUpFun()
                } else {
                    deniedHangUpFun()
                }
            }
        }
    }
}
