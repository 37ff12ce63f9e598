/*
 * Lets the user switch the high heart rate alert on or off and pick its threshold on a ruler. The
 * switch is loaded from DeviceConfigMMKV.aSettings in initialize, and the ruler is seeded in
 * doExtra. The save button reads both controls back, stores them in aSettings, sends them to the
 * device through ASeriesBleService.settingHeartAlarm, shows a toast and leaves the screen.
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

class ASeriesHighHeartRateSettingFragment : CommonFragment() {
    override fun setViewLayout(): Int {
        return R.layout.fragment_a_series_high_heart_rate_setting
    }

    override fun initialize() {
        setAppBarTitle(R.string.hr_alert)
        // The switch shows as on only when the stored flag is exactly 1; any other value shows as
        // off.
        requireView().findViewById<SwitchMaterial>(R.id.switchToggle).isChecked = DeviceConfigMMKV.aSettings.heartRateAlarmSwitch == 1
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressed()
        }
        // The label shows the whole-number part of the ruler value, so 120.0 appears as "120".
        requireView().findViewById<RulerView>(R.id.highValueRulerView).setOnValueChangedListener { value ->
            requireView().findViewById<TextView>(R.id.highAlertValue).text = (value).toInt().toString()
        }

        requireView().findViewById<View>(R.id.saveSetting).setOnClickListener {
            val rateHigh = requireView().findViewById<RulerView>(R.id.highValueRulerView).currentValue.toInt()
            // Reassigning the property runs its setter with the updated object, rather than only
            // changing the instance that the getter returned.
            DeviceConfigMMKV.aSettings = DeviceConfigMMKV.aSettings.apply {
                this.heartRateAlarmSwitch = if (requireView().findViewById<SwitchMaterial>(R.id.switchToggle).isChecked) 1 else 0
                this.heartRateAlarmHigh = rateHigh
            }
            // The flag is read back from aSettings after the update, so the device gets the same 1
            // or 0 that was just stored; the last argument is always 0.
            ASeriesBleService.settingHeartAlarm(DeviceConfigMMKV.aSettings.heartRateAlarmSwitch, rateHigh, 0)
            ToastKit.show(R.string.save_successful)
            pop()
        }

    }

    override fun doExtra() {
        // Seeds the ruler with the stored heartRateAlarmHigh next to the fixed 30f and 180f
        // values, so the saved threshold is what the user sees on entry.
        requireView().findViewById<RulerView>(R.id.highValueRulerView).setValue(
            30f, 180f, DeviceConfigMMKV.aSettings.heartRateAlarmHigh, 1f,
            10
        )

    }
}
