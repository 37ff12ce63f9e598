/*
 * Shows and edits the measurement frequencies of an F-series device. getMeasureSettings first
 * awaits a network call, then turns the cached fSettings values (in seconds) into rows of label
 * resource, whole minutes and enabled flag. An F6 alias yields two rows and any other device
 * yields five. changeMeasureSetting sends one frequency to the device and reloads the rows, while
 * nextActionWithDismiss chooses the next dialog from the device's whitelist state.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.DeviceMeasureSettingDialog
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.network.execute
import com.jstudio.jkit.ToastKit

class FSeriesMeasureSettingDialog : DeviceMeasureSettingDialog() {

    override suspend fun getMeasureSettings(): MutableList<Triple<Int, Int, Boolean>> {
        // Awaited before DeviceConfigMMKV is read below, so the rows come from the cache after
        // this call.
        FSeriesNetworkService.getAlertAndDeviceInfo()
        // The match is case-insensitive on either alias, so "F6" in alias or deviceAlias picks the
        // two-row layout.
        return if (DeviceConfigMMKV.deviceInfo?.alias?.contains("f6", true) == true
            || DeviceConfigMMKV.deviceInfo?.deviceAlias?.contains("f6", true)==true
        ) {
            val frequency = DeviceConfigMMKV.fSettings
            mutableListOf(
                Triple(first = R.string.health_monitor, (frequency?.hrtstart ?: 0) / 60, frequency?.hrtstart != 0),
                Triple(first = R.string.locate_setting, (frequency?.location ?: 0) / 60, frequency?.location != 0),
            )
        } else {
            val frequency = DeviceConfigMMKV.fSettings
            mutableListOf(
                Triple(first = R.string.heart_rate, (frequency?.hrtstart ?: 0) / 60, frequency?.hrtstart != 0),
                Triple(first = R.string.temperature, (frequency?.wdstart ?: 0) / 60, frequency?.wdstart != 0),
                Triple(first = R.string.blood_pressure, (frequency?.bldstart ?: 0) / 60, frequency?.bldstart != 0),
                Triple(first = R.string.spo2h, (frequency?.oxstart ?: 0) / 60, frequency?.oxstart != 0),
                Triple(first = R.string.locate_setting, (frequency?.location ?: 0) / 60, frequency?.location != 0),
            )
        }
    }

    override fun changeMeasureSetting(name: Int, duration: Int, flag: Boolean) {
        // minutes to seconds; 0 turns the measurement off
        val formatDuration = if (flag) duration * 60 else 0
        // For example, flag true with duration 5 sends 300; the rows are rebuilt and the toast
        // shown only after the send returns, with the progress dialog open throughout.
        execute(rxLifeScope, block = {
            when (name) {
                // The F6 health_monitor row and the heart_rate row both set the heart-rate
                // frequency.
                R.string.heart_rate, R.string.health_monitor -> {
                    FSeriesNetworkService.setUpHeartRateFrequency(formatDuration)
                }
                R.string.temperature -> {
                    FSeriesNetworkService.setUpTemperatureFrequency(formatDuration)
                }
                R.string.blood_pressure -> {
                    FSeriesNetworkService.setBloodPressureFrequency(formatDuration)
                }
                R.string.spo2h -> {
                    FSeriesNetworkService.setUpSpo2hFrequency(formatDuration)
                }
                R.string.locate_setting -> {
                    FSeriesNetworkService.setLocateFrequency(formatDuration)
                }
            }
            adapter.setData(getMeasureSettings())
            ToastKit.show(R.string.save_successful)
        }, onStart = {
            showProgressDialog(R.string.operating)
        }, onFinally = {
            dismissProgressDialog()
        })
    }

    override suspend fun nextActionWithDismiss() {
        val fSeriesDeviceIMEI = DeviceConfigMMKV.fSeriesDeviceIMEI
        val shouldShowWhiteList = FSeriesNetworkService.shouldShowWhiteList(fSeriesDeviceIMEI)
        // A null or empty answer opens the SOS dialog and returns at once, skipping the contact
        // queries.
        val shouldStepWhiteList = if (shouldShowWhiteList.isNullOrEmpty()){
            // newInstance relies on a public no-argument constructor; the dialog is shown without
            // a tag in this dialog's parent fragment manager.
            FSeriesSOSDialog::class.java.newInstance().run {
                setStyle(STYLE_NO_FRAME, R.style.DialogFragmentTheme)
                show(this@FSeriesMeasureSettingDialog.parentFragmentManager, null)
            }
            return
        }else{
            val queryAllWhiteListContact = FSeriesNetworkService.queryAllWhiteListContact()
            FSeriesNetworkService.queryValidWhiteListContact(queryAllWhiteListContact).isEmpty()
        }
        // True when no valid whitelist contact exists, so the user is sent to set contacts up.
        if (shouldStepWhiteList) {
            FSeriesWhiteContactSettingDialog::class.java.newInstance().run {
                setStyle(STYLE_NO_FRAME, R.style.DialogFragmentTheme)
                show(this@FSeriesMeasureSettingDialog.parentFragmentManager, null)
            }
        } else {
            FSeriesSOSFromWhiteContactDialog::class.java.newInstance().run {
                setStyle(STYLE_NO_FRAME, R.style.DialogFragmentTheme)
                show(this@FSeriesMeasureSettingDialog.parentFragmentManager, null)
            }
        }
    }

}
