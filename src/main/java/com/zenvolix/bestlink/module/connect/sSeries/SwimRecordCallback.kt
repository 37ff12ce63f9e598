/*
 * Lets a coroutine wait for a swim sync result by resuming its continuation from the SDK callback.
 * Because a continuation resumes at most once, each instance must handle exactly one outcome.
 */
package com.zenvolix.bestlink.module.connect.sSeries

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.tools.forString
import com.talbeto.sdk.Callback
import com.talbeto.sdk.bean.TGSyncSwim
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class SwimRecordCallback(val continuation: Continuation<TGSyncSwim>) :
    Callback<TGSyncSwim> {

    // The SDK may deliver null; it is passed on unchanged
    @Suppress("UNCHECKED_CAST")
    override fun onSuccess(p0: TGSyncSwim?) {
        (continuation as Continuation<TGSyncSwim?>).resume(p0)
    }

    /**
     * When the SDK gives no throwable, the localized load-failed string is wrapped so that
     * resumeWithException still has a cause.
     */
    override fun onFailure(p0: Throwable?) {
        continuation.resumeWithException(p0 ?: Throwable(R.string.load_failed.forString()))
    }
}
