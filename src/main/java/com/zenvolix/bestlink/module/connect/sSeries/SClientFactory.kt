/*
 * Function object that builds an SDK client from the application context each time it is invoked.
 */
package com.zenvolix.bestlink.module.connect.sSeries

import com.zenvolix.bestlink.basic.CommonApp
import com.talbeto.sdk.TGAPI

internal object SClientFactory : () -> TGAPI {

    override fun invoke(): TGAPI {
        return TGAPI.Builder(CommonApp.obtain()).build()
    }
}
