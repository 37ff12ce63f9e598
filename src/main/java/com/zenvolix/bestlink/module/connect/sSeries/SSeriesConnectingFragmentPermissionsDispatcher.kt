package com.zenvolix.bestlink.module.connect.sSeries

import android.Manifest
import permissions.dispatcher.PermissionUtils

/**
 * Written by hand in the shape PermissionsDispatcher generates from the annotations (its processor
 * does not run here); the fragment calls it in the generated Java form.
 */
object SSeriesConnectingFragmentPermissionsDispatcher {
    private const val REQUEST_AGREETOCONNECTDEVICE = 8
    private val PERMISSION_AGREETOCONNECTDEVICE =
        arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
    private const val REQUEST_AGREETOCONNECTDEVICEFORS = 9
    private val PERMISSION_AGREETOCONNECTDEVICEFORS =
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    fun agreeToConnectDeviceWithPermissionCheck(target: SSeriesConnectingFragment) {
        if (PermissionUtils.hasSelfPermissions(target.requireActivity(), *PERMISSION_AGREETOCONNECTDEVICE)) target.agreeToConnectDevice()
        else target.requestPermissions(PERMISSION_AGREETOCONNECTDEVICE, REQUEST_AGREETOCONNECTDEVICE)
    }

    fun agreeToConnectDeviceForSWithPermissionCheck(target: SSeriesConnectingFragment) {
        if (PermissionUtils.hasSelfPermissions(target.requireActivity(), *PERMISSION_AGREETOCONNECTDEVICEFORS)) target.agreeToConnectDeviceForS()
        else target.requestPermissions(PERMISSION_AGREETOCONNECTDEVICEFORS, REQUEST_AGREETOCONNECTDEVICEFORS)
    }

    /** As in the A twin: with no rationale left to show, the rationale dialog points to the settings page. */
    fun onRequestPermissionsResult(target: SSeriesConnectingFragment, requestCode: Int, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_AGREETOCONNECTDEVICE -> when {
                PermissionUtils.verifyPermissions(*grantResults) -> target.agreeToConnectDevice()
                !PermissionUtils.shouldShowRequestPermissionRationale(target, *PERMISSION_AGREETOCONNECTDEVICE) -> target.onShowRationale()
                else -> target.onDenyGrantLocationPermission()
            }
            REQUEST_AGREETOCONNECTDEVICEFORS -> when {
                PermissionUtils.verifyPermissions(*grantResults) -> target.agreeToConnectDeviceForS()
                !PermissionUtils.shouldShowRequestPermissionRationale(target, *PERMISSION_AGREETOCONNECTDEVICEFORS) -> target.onShowBluetoothRationale()
                else -> target.onDenyGrantBluetoothPermission()
            }
        }
    }
}
