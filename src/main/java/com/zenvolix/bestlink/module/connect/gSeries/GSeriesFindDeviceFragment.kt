/*
 * Dialog that drives the device's find feature. Confirm calls GSeriesBleService.startFindDevice
 * and cancel calls stopFindDevice, and each button only issues that service call.
 */
package com.zenvolix.bestlink.module.connect.gSeries

import android.view.View

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonDialogFragment

class GSeriesFindDeviceFragment : CommonDialogFragment() {

    override fun setViewLayout(): Int {
        return R.layout.dialog_fragment_alert
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.cancel).setOnClickListener {
            GSeriesBleService.stopFindDevice()
        }
        requireView().findViewById<View>(R.id.confirm).setOnClickListener {
            GSeriesBleService.startFindDevice()
        }
    }
}
