/*
 * A deprecated heart-monitoring screen that loads the stored mode and interval into a toggle and a
 * ruler and echoes the ruler value as it moves. On save it writes both values back to
 * DeviceConfigMMKV, sends the interval to the device, shows a toast and closes.
 */
package com.zenvolix.bestlink.module.connect.aSeries

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.jstudio.jkit.ToastKit
import kotlinx.android.synthetic.main.fragment_a_series_heart_setting.*

/**
 * 心率提醒设置（弃用）
 *
 */
@Deprecated("deprecated")
class ASeriesHeartAlertSettingFragment : CommonFragment() {
    override fun setViewLayout(): Int {
        return R.layout.fragment_a_series_heart_setting
    }

    override fun initialize() {
        setAppBarTitle(R.string.heart_monitoring_mode)
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener {
            supportActivity.onBackPressed()
        }

        saveSetting.setOnClickListener {
            DeviceConfigMMKV.aSettings = DeviceConfigMMKV.aSettings.apply {
                // The mode is stored as 1 when the toggle is on and 0 when it is off; the ruler
                // value is truncated, so 37.8 becomes 37.
                heartMonitoringMode = if (functionToggle.isChecked) 1 else 0
                heartMonitoringIntervalTime = alertRulerView.currentValue.toInt()
            }
            // Reads the interval from the settings just saved, so the device gets the same value
            // that was stored.
            ASeriesBleService.settingHealthMonitor(
                DeviceConfigMMKV.aSettings.heartMonitoringIntervalTime
            )
            ToastKit.show(R.string.save_successful)
            pop()
        }

        // The label shows the truncated whole number, which matches what save stores.
        alertRulerView.setOnValueChangedListener { newValue: Float ->
            alertValue.text = "${newValue.toInt()}"
        }
    }

    override fun doExtra() {
        val healthMonitorSettings = DeviceConfigMMKV.aSettings
        // Any stored mode other than 1 shows the toggle as off.
        functionToggle.isChecked = healthMonitorSettings.heartMonitoringMode == 1
        alertRulerView.setValue(2f, 100f,
            healthMonitorSettings.heartMonitoringIntervalTime.toFloat(), 1f, 10)
    }
}
