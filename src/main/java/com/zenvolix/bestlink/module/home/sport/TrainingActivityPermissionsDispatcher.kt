/*
 * Gates two TrainingActivity actions behind runtime location permissions: fine location before
 * doStartLogic, and background location before getLocationInQ. Each entry point runs its action at
 * once when the permission is already held, and otherwise asks the system with its own request
 * code, 22 or 23. The activity has to forward its permission result to onRequestPermissionsResult,
 * which uses that code to decide which action to retry on a grant or which denial callback to call
 * on a refusal.
 */
package com.zenvolix.bestlink.module.home.sport

import android.Manifest
import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

/**
 * The two request codes must differ, because they are the only way the result handler tells the
 * two flows apart.
 */
private const val REQUEST_DOSTARTLOGIC = 22

private val PERMISSION_DOSTARTLOGIC = arrayOf( Manifest.permission.ACCESS_FINE_LOCATION )

fun TrainingActivity.doStartLogicWithPermissionCheck() {
    val PERMISSION_DOSTARTLOGIC_K = PERMISSION_DOSTARTLOGIC
	if ( PermissionUtils.hasSelfPermissions( this, *PERMISSION_DOSTARTLOGIC_K ) ) {
		doStartLogic()
	} else  {
		ActivityCompat.requestPermissions(this, PERMISSION_DOSTARTLOGIC_K, REQUEST_DOSTARTLOGIC)
	}
}
private const val REQUEST_GETLOCATIONINQ = 23

private val PERMISSION_GETLOCATIONINQ = arrayOf( Manifest.permission.ACCESS_BACKGROUND_LOCATION )

fun TrainingActivity.getLocationInQWithPermissionCheck() {
    val PERMISSION_GETLOCATIONINQ_K = PERMISSION_GETLOCATIONINQ
	if ( PermissionUtils.hasSelfPermissions( this, *PERMISSION_GETLOCATIONINQ_K  ) ) {
		getLocationInQ()
	} else  {
		ActivityCompat.requestPermissions(this, PERMISSION_GETLOCATIONINQ_K , REQUEST_GETLOCATIONINQ )
	}
}

/**
 * Codes other than 22 and 23 fall through the when and are ignored, so results from the activity's
 * other requests pass through untouched.
 */
fun TrainingActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
	when (requestCode) {
		REQUEST_DOSTARTLOGIC -> {
            val PERMISSION_DOSTARTLOGIC_K = PERMISSION_DOSTARTLOGIC
			// The action runs only when verifyPermissions accepts every entry in grantResults.
			if ( PermissionUtils.verifyPermissions(*grantResults) ) {
				doStartLogic()
			} else  {
				// After a refusal, a false rationale answer leads to onShowRationale and a true
				// one leads to onDenyGrantLocationPermission.
				if ( !PermissionUtils.shouldShowRequestPermissionRationale( this, *PERMISSION_DOSTARTLOGIC_K  ) ) {
							onShowRationale()
				} else {
							onDenyGrantLocationPermission()
				}
			}
		}
		REQUEST_GETLOCATIONINQ -> {
            val PERMISSION_GETLOCATIONINQ_K = PERMISSION_GETLOCATIONINQ
			if ( PermissionUtils.verifyPermissions(*grantResults) ) {
				getLocationInQ()
			} else  {
				// Same routing as the fine-location branch: a false rationale answer calls
				// onShowRationaleInQ, and a true one calls onDenyPermissionInQ.
				if ( !PermissionUtils.shouldShowRequestPermissionRationale( this, *PERMISSION_GETLOCATIONINQ_K  ) ) {
							onShowRationaleInQ()
				} else {
							onDenyPermissionInQ()
				}
			}
		}
	}
}
