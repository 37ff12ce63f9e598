/*
 * When run, resumes the scan continuation with false, unless ScanResponseCallback has already
 * resumed it through the shared flag.
 */
package com.zenvolix.bestlink.module.connect.aSeries

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

internal class ScanTimeoutRunnable(private val isResumed: Ref.BooleanRef, private val continuation: Continuation<Boolean>): Runnable {
    override fun run() {
        if (!isResumed.element) {
            isResumed.element = true
            continuation.resume(false)
        }
    }
}
