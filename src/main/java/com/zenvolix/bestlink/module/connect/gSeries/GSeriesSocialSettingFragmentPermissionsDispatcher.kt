/*
 * Checks ANSWER_PHONE_CALLS before calling getHangUpFun on the fragment, and routes the result of
 * a system permission request back to the fragment's callbacks. The shared request code ties each
 * request made by getHangUpFunWithPermissionCheck to its handling in onRequestPermissionsResult.
 */
@file:JvmName("GSeriesSocialSettingFragmentPermissionsDispatcher")

package com.zenvolix.bestlink.module.connect.gSeries

import androidx.fragment.app.Fragment
import permissions.dispatcher.PermissionUtils

private const val REQUEST_GETHANGUPFUN = 12

private val PERMISSION_GETHANGUPFUN = arrayOf("android.permission.ANSWER_PHONE_CALLS")

fun GSeriesSocialSettingFragment.getHangUpFunWithPermissionCheck() {
    val target: Fragment = this
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_GETHANGUPFUN)) {
        getHangUpFun()
    } else {
        target.requestPermissions(PERMISSION_GETHANGUPFUN, REQUEST_GETHANGUPFUN)
    }
}

fun GSeriesSocialSettingFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_GETHANGUPFUN -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                getHangUpFun()
            } else {
                val target: Fragment = this
                // When no rationale would be shown after a denial, this treats it as the user
                // having chosen not to be asked again.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(target, *PERMISSION_GETHANGUPFUN)) {
                    neverAskHangUpFun()
                } else {
                    deniedHangUpFun()
                }
            }
        }
    }
}
