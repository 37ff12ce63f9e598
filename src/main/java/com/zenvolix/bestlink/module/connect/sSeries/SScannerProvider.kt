/*
 * Returns the scanner of the shared SSeriesBleService.sClient on each call.
 */
package com.zenvolix.bestlink.module.connect.sSeries

import com.talbeto.sdk.Scanner

internal object SScannerProvider : () -> Scanner {
    override fun invoke(): Scanner {
        return SSeriesBleService.sClient.scanner
    }
}
