/*
 * Wraps dismissing the fragment's progress dialog as a plain callable step.
 */
package com.zenvolix.bestlink.module.connect.kSeries

class DismissProgressStep(private val fragment: KSeriesDeviceSettingsFragment) : () -> Unit {
    override fun invoke() {
        fragment.dismissProgressDialog()
    }
}
