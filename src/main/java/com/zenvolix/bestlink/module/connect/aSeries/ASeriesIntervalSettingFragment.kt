/*
 * Lets the user choose the heart monitoring interval on a ruler seeded from
 * aSettings.heartMonitoringIntervalTime, and mirrors the value in a label. On save, the
 * whole-number value is sent through ASeriesBleService.settingUploadConfig inside a rxLifeScope
 * coroutine, then a toast is shown and the screen is closed. Unlike the heart rate screen, this
 * code never writes aSettings itself.
 */
package com.zenvolix.bestlink.module.connect.aSeries

import android.view.View
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.view.RulerView
import com.jstudio.jkit.ToastKit

class ASeriesIntervalSettingFragment : CommonFragment() {
    override fun setViewLayout(): Int = R.layout.fragment_a_series_interval_setting

    override fun initialize() {
        setAppBarTitle(R.string.measure_interval_setting)
        requireView().findViewById<RulerView>(R.id.intervalRulerView).setValue(
            10f, 60f, DeviceConfigMMKV.aSettings.heartMonitoringIntervalTime, 1f,
            10
        )
        // Fills the label as soon as the ruler is set, so the stored interval shows before any
        // drag; the listener below only runs on later changes. For example, 30.0 shows as "30".
        requireView().findViewById<TextView>(R.id.intervalValue).text = requireView().findViewById<RulerView>(R.id.intervalRulerView).currentValue.toInt().toString()
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressedSupport()
        }
        requireView().findViewById<RulerView>(R.id.intervalRulerView).setOnValueChangedListener { value ->
            requireView().findViewById<TextView>(R.id.intervalValue).text = ( value).toInt().toString()
        }
        requireView().findViewById<View>(R.id.saveSetting).setOnClickListener { _ ->
            rxLifeScope.launch {
                val time = requireView().findViewById<RulerView>(R.id.intervalRulerView).currentValue.toInt()
                // The toast and pop come after this call in the same coroutine, so if it throws,
                // neither of them runs.
                ASeriesBleService.settingUploadConfig(time)
                ToastKit.show(R.string.save_successful)
                pop()
            }
        }
    }
}
