/*
 * Temperature-alert screen with an on/off switch and a ruler for the high-temperature threshold.
 * Both start from the cached A-series settings. The label next to the ruler follows its value as a
 * whole number. Saving reads the switch and the ruler, sends them to the device, stores them in
 * the cache, shows a toast and closes the screen.
 */
package com.zenvolix.bestlink.module.connect.aSeries

import android.view.View
import android.widget.TextView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.view.RulerView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.jstudio.jkit.ToastKit

class ASeriesTempAlertSettingFragment : CommonFragment() {

    override fun setViewLayout() = R.layout.fragment_a_series_temp_setting

    override fun initialize() {
        setAppBarTitle(R.string.temperature_alert)
        // The switch is checked only when the cached tempSwitch equals 1.
        requireView().findViewById<SwitchMaterial>(R.id.switchToggle).setChecked(DeviceConfigMMKV.aSettings.tempSwitch == 1)
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener { supportActivity.onBackPressed() }
        requireView().findViewById<RulerView>(R.id.tempHighValueRulerView).setOnValueChangedListener {
            // The float value is truncated, so 37.9 shows as 37.
            requireView().findViewById<TextView>(R.id.tempHighAlertValue).setText(it.toInt().toString())
        }
        requireView().findViewById<View>(R.id.saveSetting).setOnClickListener {
            // Truncated with toInt, so only whole degrees are saved.
            val value = requireView().findViewById<RulerView>(R.id.tempHighValueRulerView).getCurrentValue().toInt()
            val aSettings = DeviceConfigMMKV.aSettings
            aSettings.tempSwitch = if (requireView().findViewById<SwitchMaterial>(R.id.switchToggle).isChecked) 1 else 0
            aSettings.tempAlarmHigh = value
            // The send result is not checked. The cache write and the success toast happen
            // whatever the device replies.
            ASeriesBleService.settingTemperatureAlarm(requireView().findViewById<SwitchMaterial>(R.id.switchToggle).isChecked ,aSettings.tempAlarmHigh)
            DeviceConfigMMKV.aSettings = aSettings
            ToastKit.show(R.string.save_successful)
            pop()
        }
    }

    override fun doExtra() {
        // The ruler runs from 36 to 100 in steps of 1 and opens at the cached tempAlarmHigh.
        requireView().findViewById<RulerView>(R.id.tempHighValueRulerView).setValue(
            36.0f,
            100.0f,
            DeviceConfigMMKV.aSettings.tempAlarmHigh,
            1.0f,
            10
        )
    }

}
