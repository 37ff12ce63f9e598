/*
 * Shows the alert switch dialog for F-series devices. getSwitchList reads alertConfig from
 * getAlertAndDeviceInfo and builds six toggles, each on when its field equals 1. onToggleChange
 * sends each change either through toggleFallReminder for the fall alert or as a user config
 * update keyed by getParamsName. nextActionWithDismiss opens FSeriesMeasureSettingDialog next.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.rxLifeScope

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.DeviceSwitchSettingDialog
import com.zenvolix.bestlink.entity.AlertSwitchConfig
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.BodyParser
import com.jstudio.jkit.JsonKit

import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

open class FSeriesSwitchSettingDialog : DeviceSwitchSettingDialog() {

    override fun onToggleChange(entity: AlertSwitchConfig, flag: Boolean) {
        // Without a cached user no request is sent, and the toggle's displayed state is not
        // changed back here.
        val currentUser = UserConfigMMKV.user ?: return
        rxLifeScope.launch {
            // The fall alert goes through its own service call because getParamsName has no field
            // name for it and would return "".
            if (entity.name == R.string.fall_alert) {
                FSeriesNetworkService.toggleFallReminder(flag, false)
            } else {
                // The body holds one switch field as 1 or 0, plus the user uid under both
                // "createUserUid" and "uid". For example, turning the temperature alert off sends
                // twSwitch=0. The parsed reply is discarded.
                RxHttp.postEncryptJson("/user/config/update")
                    .addAll(JsonKit.parseToJson(hashMapOf<String, Any>(
                        getParamsName(entity.name) to if (flag) 1 else 0,
                        "createUserUid" to currentUser.uid,
                        "uid" to currentUser.uid
                    )))
                    .addHeader("decrypt", "1")
                    .setDecoderEnabled(true)
                    .toParser(object : BodyParser<Any>() {})
                    .await()
            }
        }

    }

    override suspend fun getSwitchList(): MutableList<AlertSwitchConfig> {
        val boot = FSeriesNetworkService.getAlertAndDeviceInfo()
        val alertConfig = boot.alertConfig
        // The order of this list sets the order of the toggles. A field value of 1 means on, and
        // any other value means off.
        return mutableListOf(
            AlertSwitchConfig(R.string.hr_alert, alertConfig.heartSwitch == 1),
            AlertSwitchConfig(R.string.temperature_alert, alertConfig.twSwitch == 1),
            AlertSwitchConfig(R.string.spo2h_alert, alertConfig.spo2Switch == 1),
            AlertSwitchConfig(R.string.blood_pressure_alert, alertConfig.bpSwitch == 1),
            AlertSwitchConfig(R.string.fence_alert, alertConfig.fenceSwitch == 1),
            AlertSwitchConfig(R.string.fall_alert, alertConfig.fallDown == 1)
        )
    }

    override fun nextActionWithDismiss() {
        // newInstance creates the dialog by reflection, so FSeriesMeasureSettingDialog needs a
        // public no-argument constructor. The dialog is shown without a frame using
        // DialogFragmentTheme.
        val dialog = FSeriesMeasureSettingDialog::class.java.newInstance().also{
            it.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
        }
        dialog.show(parentFragmentManager, null)
    }

    // Maps an alert title to the switch field name used by the config update request
    fun getParamsName(@StringRes name: Int): String {
        // The fall alert and any unlisted title fall through to an empty name.
        return when (name) {
            R.string.hr_alert -> "heartSwitch"
            R.string.temperature_alert -> "twSwitch"
            R.string.spo2h_alert -> "spo2Switch"
            R.string.blood_pressure_alert -> "bpSwitch"
            R.string.fence_alert -> "fenceSwitch"
            else -> ""
        }
    }

}
