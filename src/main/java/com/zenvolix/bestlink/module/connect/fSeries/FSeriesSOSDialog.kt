/*
 * Edits up to three SOS phone numbers for the device. The current numbers come from the cached
 * device settings. On save, each filled slot is checked, empty slots are dropped, and the rest go
 * to the device with a progress dialog shown; the dialog closes on success.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.DeviceSOSSettingDialog
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.showErrorToast
import com.jstudio.jkit.StringKit
import com.jstudio.jkit.ToastKit

class FSeriesSOSDialog : DeviceSOSSettingDialog() {

    /**
     * An empty stored string still splits into a list holding one empty entry.
     */
    override suspend fun getCurrentSOSNumber(): List<String> {
        // The stored SOS numbers, comma-separated (as FSeriesSOSFragment reads them).
        return DeviceConfigMMKV.fSettings?.sos?.split(",") ?: arrayListOf()
    }

    /**
     * The slots are checked in order, and the first invalid non-empty number stops the save with
     * its own error message. Empty slots always pass.
     */
    override suspend fun saveSOSNumber(phone1: String, phone2: String, phone3: String) {
        if (phone1.isNotEmpty() && !StringKit.isPhone(phone1)) {
            showErrorToast(R.string.first_num_incorrect)
            return
        }
        if (phone2.isNotEmpty() && !StringKit.isPhone(phone2)) {
            showErrorToast(R.string.second_num_incorrect)
            return
        }
        if (phone3.isNotEmpty() && !StringKit.isPhone(phone3)) {
            showErrorToast(R.string.third_num_incorrect)
            return
        }
        // Blank slots are left out and the remaining numbers shift forward. For example, if only
        // the second slot is filled, a one-element array is sent.
        val numbers = arrayListOf<String>()
        if (phone1.isNotEmpty()) {
            numbers.add(phone1)
        }
        if (phone2.isNotEmpty()) {
            numbers.add(phone2)
        }
        if (phone3.isNotEmpty()) {
            numbers.add(phone3)
        }
        // The dialog is dismissed only after setSosPhoneNumber returns.
        rxLifeScope.execute(
            block = {
                FSeriesNetworkService.setSosPhoneNumber(numbers.toTypedArray(), false)
                ToastKit.show(R.string.save_successful)
                dismiss()
            },
            onStart = {
                showProgressDialog(R.string.operating)
            },
            onFinally = {
                dismissProgressDialog()
            }
        )
    }
}
