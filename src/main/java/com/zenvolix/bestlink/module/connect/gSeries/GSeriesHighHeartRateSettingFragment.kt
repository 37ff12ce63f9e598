/*
 * Lets the user set low and high heart-rate alert thresholds with two rulers. The current setting
 * arrives through GSeriesBleService.liveHeartWarningSetting, fills both labels and rulers, and is
 * kept in heartWaringData. Dragging a ruler updates only its own label. Saving builds a
 * HeartWaringSetting from the rulers, sends it with configHeartWarning, and leaves the screen.
 */
package com.zenvolix.bestlink.module.connect.gSeries

import android.view.View
import android.widget.TextView

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.view.RulerView
import com.jstudio.jkit.ToastKit
import com.evmero.protocol.model.datas.HeartWaringData
import com.evmero.protocol.model.settings.HeartWaringSetting

class GSeriesHighHeartRateSettingFragment : CommonFragment() {

    /**
     * Holds the last setting received from the service, and only its isOpen flag is reused when
     * saving.
     */
    private var heartWaringData: HeartWaringData? = null

    override fun setViewLayout(): Int {
        return R.layout.fragment_g_series_high_heart_rate_setting
    }

    override fun initialize() {
        setAppBarTitle(R.string.hr_alert)

    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressed()
        }

        GSeriesBleService.liveHeartWarningSetting.observe(this@GSeriesHighHeartRateSettingFragment) {
            val heartLow = it.heartLow
            val heartHigh = it.heartHigh
            requireView().findViewById<TextView>(R.id.lowAlertValue).text = heartLow.toString()
            requireView().findViewById<TextView>(R.id.highAlertValue).text = heartHigh.toString()
            // Both rulers are reset to the received values on every emission, so a later update
            // overwrites any unsaved drag.
            requireView().findViewById<RulerView>(R.id.lowValueRulerView).setValue(
                30f, 180f, heartLow.toFloat(), 1f, 10
            )
            requireView().findViewById<RulerView>(R.id.highValueRulerView).setValue(
                30f, 180f, heartHigh.toFloat(), 1f, 10
            )
            heartWaringData = it
        }
        requireView().findViewById<RulerView>(R.id.lowValueRulerView).setOnValueChangedListener {
            // The label shows the value truncated to an integer, so 72.6 shows as 72, the same
            // number that save sends.
            requireView().findViewById<TextView>(R.id.lowAlertValue).text = it.toInt().toString()
        }
        requireView().findViewById<RulerView>(R.id.highValueRulerView).setOnValueChangedListener {
            requireView().findViewById<TextView>(R.id.highAlertValue).text = it.toInt().toString()
        }

        requireView().findViewById<View>(R.id.saveSetting).setOnClickListener {
            val high = requireView().findViewById<RulerView>(R.id.highValueRulerView)
                .currentValue.toInt()
            val low = requireView().findViewById<RulerView>(R.id.lowValueRulerView)
                .currentValue.toInt()
            // If no setting has been received yet, the alert switch is sent as false.
            val switch = heartWaringData?.isOpen ?: false
            // The constructor takes the high value first, then the low one.
            val setting = HeartWaringSetting(high, low, switch)
            GSeriesBleService.configHeartWarning(setting)
            ToastKit.show(R.string.save_successful)

            pop()
        }
    }
}
