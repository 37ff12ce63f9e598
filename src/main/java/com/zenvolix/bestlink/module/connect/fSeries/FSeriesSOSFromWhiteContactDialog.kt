/*
 * Fills the SOS dialog's three phone-number fields from the cached F-series settings, then returns
 * the white-list contacts that the network service reports as valid. If no settings are cached, it
 * dismisses the dialog and shows an error toast, but it still goes on to query the contacts.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import android.widget.TextView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.DeviceSOSFromWhiteContactDialog
import com.zenvolix.bestlink.entity.FSeriesWhiteListContact
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.tools.showErrorToast

class FSeriesSOSFromWhiteContactDialog : DeviceSOSFromWhiteContactDialog() {
    override suspend fun getContactList(): List<FSeriesWhiteListContact> {
        DeviceConfigMMKV.fSettings?.run {
            val state = sos ?: ""
            if (state.isNotEmpty()) {
                // The SOS setting holds up to three comma-separated numbers
                val array = state.split(",")
                // Positions the setting lacks fall back to empty text, so a single number clears
                // the second and third fields.
                view?.findViewById<TextView>(R.id.firstPhoneNum)!!.text = array.getOrElse(0) { "" }
                view?.findViewById<TextView>(R.id.secondPhoneNum)!!.text = array.getOrElse(1) { "" }
                view?.findViewById<TextView>(R.id.thirdPhoneNum)!!.text = array.getOrElse(2) { "" }
            }
        } ?: kotlin.run {
            dismiss()
            showErrorToast(R.string.device_setting_is_invalid)
        }
        return FSeriesNetworkService.run {
            queryValidWhiteListContact(queryAllWhiteListContact())
        }
    }
}
