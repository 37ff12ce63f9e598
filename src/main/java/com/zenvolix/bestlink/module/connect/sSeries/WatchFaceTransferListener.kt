/*
 * Transfer listener whose progress, completion and error handlers are all empty, so each transfer
 * event is discarded.
 */
package com.zenvolix.bestlink.module.connect.sSeries

import com.talbeto.sdk.TGSyncClockDialManager

internal class WatchFaceTransferListener : TGSyncClockDialManager.TransferListener{

    override fun onProgress(process: Int) {
    }

    override fun onCompleted() {
    }

    override fun onError(throwable: Throwable?) {
    }
}
