/*
 * Wraps two GroupChatFragment actions that need the audio-recording and storage permissions: each
 * action runs at once when both permissions are held, or else asks for them under its own request
 * code. The fragment must forward its permission results to onRequestPermissionsResult, which
 * matches the code, runs the action when every permission is granted and otherwise chooses between
 * two denial callbacks.
 */
@file:JvmName("GroupChatFragmentPermissionsDispatcher")

package com.zenvolix.bestlink.module.home.personal

import permissions.dispatcher.GrantableRequest
import permissions.dispatcher.PermissionUtils

private val PERMISSION_STARTRECORD = arrayOf("android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE")

private const val REQUEST_STARTRECORD = 14

/**
 * startRecord takes no arguments, so unlike the audio-input path nothing is saved before the
 * request.
 */
internal fun GroupChatFragment.startRecordWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_STARTRECORD)) {
        startRecord()
    } else {
        requestPermissions(PERMISSION_STARTRECORD, REQUEST_STARTRECORD)
    }
}

internal val PERMISSION_ENABLEAUDIOINPUTMODEL = arrayOf("android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE")

internal const val REQUEST_ENABLEAUDIOINPUTMODEL = 13

/**
 * A single file-level slot shared by every fragment instance: it keeps the enable flag while the
 * system dialog is open, a newer request overwrites an older one, and the slot is cleared once the
 * result is handled.
 */
private var PENDING_ENABLEAUDIOINPUTMODEL: permissions.dispatcher.GrantableRequest? = null

internal fun GroupChatFragment.enableAudioInputModelWithPermissionCheck(enable: Boolean) {
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_ENABLEAUDIOINPUTMODEL)) {
        enableAudioInputModel(enable)
    } else {
        PENDING_ENABLEAUDIOINPUTMODEL = GroupChatFragmentEnableAudioInputModelPermissionRequest(this, enable)
        requestPermissions(PERMISSION_ENABLEAUDIOINPUTMODEL, REQUEST_ENABLEAUDIOINPUTMODEL)
    }
}

internal fun GroupChatFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_STARTRECORD -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                startRecord()
            } else {
                // After a refusal, false from this check means the system will not ask again, and
                // onNeedAudioAboutPermission handles that case; true is treated as an ordinary
                // denial.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_STARTRECORD)) {
                    onNeedAudioAboutPermission()
                } else {
                    onPermissionDenied()
                }
            }
        }
        REQUEST_ENABLEAUDIOINPUTMODEL -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                PENDING_ENABLEAUDIOINPUTMODEL?.grant()
            } else {
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_ENABLEAUDIOINPUTMODEL)) {
                    onNeedAudioAboutPermission()
                } else {
                    onPermissionDenied()
                }
            }
            PENDING_ENABLEAUDIOINPUTMODEL = null
        }
    }
}
