/*
 * Returns the command manager of the shared client SSeriesBleService.sClient on each call.
 */
package com.zenvolix.bestlink.module.connect.sSeries

import com.talbeto.sdk.TGCommandManager

internal object SManagerProvider : () -> TGCommandManager {
    override fun invoke(): TGCommandManager {
        return SSeriesBleService.sClient.commandManager
    }
}
