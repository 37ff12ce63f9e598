@file:JvmName("SSeriesDeviceSettingsFragmentPermissionsDispatcher")

package com.zenvolix.bestlink.module.connect.sSeries

import android.Manifest
import permissions.dispatcher.PermissionUtils

// Written by hand in the shape PermissionsDispatcher generates from the annotations (its processor does not run here).
private const val REQUEST_APPLYREADCALLLOG = 7
private val PERMISSION_APPLYREADCALLLOG = arrayOf(Manifest.permission.READ_CALL_LOG)

fun SSeriesDeviceSettingsFragment.applyReadCallLogWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_APPLYREADCALLLOG)) applyReadCallLog()
    else requestPermissions(PERMISSION_APPLYREADCALLLOG, REQUEST_APPLYREADCALLLOG)
}

/** A denial does nothing further: the call-reminder flag stays as the user set it. */
fun SSeriesDeviceSettingsFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    if (requestCode == REQUEST_APPLYREADCALLLOG && PermissionUtils.verifyPermissions(*grantResults)) applyReadCallLog()
}
