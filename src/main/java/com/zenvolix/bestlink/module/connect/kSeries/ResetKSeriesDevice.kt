/*
 * Stores a suspending lambda, run in a coroutine scope, that calls
 * KSeriesNetworkService.factoryReset.
 */
package com.zenvolix.bestlink.module.connect.kSeries

import kotlinx.coroutines.CoroutineScope

val resetKSeriesDevice: suspend CoroutineScope.() -> Unit = {
    KSeriesNetworkService.factoryReset()
}
