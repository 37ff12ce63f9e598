/*
 * Suspends a coroutine until the SDK reports a count of unsynced sport records. Success resumes
 * the continuation with that count, and failure resumes it with an exception.
 */
package com.zenvolix.bestlink.module.connect.sSeries

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.tools.forString
import com.talbeto.sdk.Callback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class UnSyncSportCountCallback(private val continuation: Continuation<Int>) :
    Callback<Int> {

    // The SDK may deliver null; it is passed on unchanged
    @Suppress("UNCHECKED_CAST")
    override fun onSuccess(totalSportCount: Int?) {
        (continuation as Continuation<Int?>).resume(totalSportCount)
    }

    /**
     * Without a throwable, the localized load-failed string is wrapped so the caller still
     * receives an exception.
     */
    override fun onFailure(throwable: Throwable?) {
        continuation.resumeWithException(throwable ?: Throwable(R.string.load_failed.forString()))
    }

}
