/*
 * Runs as an error step: it ignores the Throwable and shows the fragment's progress dialog with
 * the operating message.
 */
package com.zenvolix.bestlink.module.connect.kSeries

import com.zenvolix.bestlink.R

class ShowOperatingOnErrorStep(private val fragment: KSeriesDeviceSettingsFragment) :
    (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        fragment.showProgressDialog(R.string.operating)
    }
}
