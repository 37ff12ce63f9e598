/*
 * Receives an SDK Callback with a Void result and does nothing on either success or failure.
 */
package com.zenvolix.bestlink.module.connect.sSeries

import com.talbeto.sdk.Callback

internal class SyncPersonalInfoCallback : Callback<Void> {
    override fun onSuccess(result: Void?) {

    }

    override fun onFailure(throwable: Throwable) {

    }

}
