/*
 * Guards openMapView behind the fine location runtime permission. openMapViewWithPermissionCheck
 * opens the map at once if the permission is held and otherwise requests it with
 * REQUEST_OPENMAPVIEW. The fragment forwards permission results to onRequestPermissionsResult,
 * which opens the map when the permission is granted, calls onPermissionDenied when it is not, and
 * ignores any other request code.
 */
@file:JvmName("FSeriesLocationFenceFragmentPermissionsDispatcher")

package com.zenvolix.bestlink.module.connect.fSeries

import android.Manifest
import permissions.dispatcher.PermissionUtils

private const val REQUEST_OPENMAPVIEW = 7

private val PERMISSION_OPENMAPVIEW = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

fun FSeriesLocationFenceFragment.openMapViewWithPermissionCheck() {
    when {
        PermissionUtils.hasSelfPermissions(
            requireActivity(),
            *PERMISSION_OPENMAPVIEW
        ) -> {
            openMapView()
        }
        else -> {
            requestPermissions(PERMISSION_OPENMAPVIEW,
                REQUEST_OPENMAPVIEW
            )
        }
    }
}

fun FSeriesLocationFenceFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_OPENMAPVIEW -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                openMapView()
            } else {
                onPermissionDenied()
            }
        }
    }
}
