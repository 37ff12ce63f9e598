/*
 * Carries a deferred audio-input request for GroupChatFragment and keeps the enable flag until the
 * permission result arrives; the dispatcher stores it and calls grant on success.
 */
package com.zenvolix.bestlink.module.home.personal

import java.lang.ref.WeakReference
import permissions.dispatcher.GrantableRequest

internal class GroupChatFragmentEnableAudioInputModelPermissionRequest(
    target: GroupChatFragment,
    private val enable: Boolean
) : GrantableRequest {
    /**
     * The reference is weak so that a pending request does not keep a closed fragment alive; once
     * the fragment is collected, each method returns without acting.
     */
    private val weakTarget: WeakReference<GroupChatFragment> = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        target.requestPermissions(PERMISSION_ENABLEAUDIOINPUTMODEL, REQUEST_ENABLEAUDIOINPUTMODEL)
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.onPermissionDenied()
    }

    override fun grant() {
        val target = this.weakTarget.get() ?: return
        target.enableAudioInputModel(this.enable)
    }
}
