/*
 * Shows and toggles the device's low power mode. Taps send the toggle's new checked state through
 * configLowPowerMode, and each liveLowPowerSetting emission resets the toggle.
 */
package com.zenvolix.bestlink.module.connect.gSeries

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import kotlinx.android.synthetic.main.fragment_g_series_low_power.*

class GSeriesLowPowerFragment : CommonFragment(){
    override fun setViewLayout(): Int {
        return R.layout.fragment_g_series_low_power
    }

    override fun initialize() {
        setAppBarTitle(R.string.low_power_mode)
    }

    override fun bindEvent() {
        collapseAppBarLeftButton.setOnClickListener {
            supportActivity.onBackPressed()
        }
        // A click listener is used, so setting isChecked from the observer does not send the value
        // back to the device.
        functionToggle.setOnClickListener {
            GSeriesBleService.configLowPowerMode(functionToggle.isChecked)
        }
        GSeriesBleService.liveLowPowerSetting.observe(this){
            // Any openState other than 1 shows the toggle as off.
            functionToggle.isChecked = it.openState == 1
        }
    }
}
