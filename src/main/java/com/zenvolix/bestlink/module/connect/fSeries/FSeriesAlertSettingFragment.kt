/*
 * Shows an F-series device's alert switches for the signed-in user or, when a relative's uid is
 * passed, for that relative, and sends each toggle to the server. Heart rate, temperature, SpO2,
 * blood pressure and fence states come from the "arg1" int array; the fall state comes from the
 * cached device settings. The adapter is lateinit, so initialize must run before bindEvent. The
 * fall switch is saved through FSeriesNetworkService and then re-read, while every other switch
 * posts one field to an endpoint chosen by whether a relative's uid is set.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import android.app.Activity
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.AlertSwitchConfig
import com.zenvolix.bestlink.entity.FSeriesDeviceSettings
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.connect.AlertReminderAdapter
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.jstudio.jkit.JsonKit
import android.view.View
import com.google.gson.JsonElement
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class FSeriesAlertSettingFragment : CommonFragment() {
    /**
     * Positions 0 to 4 hold heart rate, temperature, SpO2, blood pressure and fence, with 1
     * meaning on; with no array passed, all default to 0 (off).
     */
    private val alertConfig by lazy {
        arguments?.getIntArray("arg1") ?: intArrayOf(0, 0, 0, 0, 0, 0)
    }

    /**
     * Non-empty means the relative's settings are being edited; null or empty means the user's
     * own.
     */
    private val familyUserUid by lazy {
        arguments?.getString("arg2")
    }

    private lateinit var adapter: AlertReminderAdapter

    /**
     * bindEvent writes the fall entry at position 5, which is its index only while all six entries
     * remain.
     */
    private val alertList = mutableListOf(
        AlertSwitchConfig(R.string.hr_alert, false),
        AlertSwitchConfig(R.string.temperature_alert, false),
        AlertSwitchConfig(R.string.spo2h_alert, false),
        AlertSwitchConfig(R.string.blood_pressure_alert, false),
        AlertSwitchConfig(R.string.fence_alert, false),
        AlertSwitchConfig(R.string.fall_alert, false),
    )

    override fun setViewLayout(): Int = R.layout.fragment_alert_reminder

    override fun initialize() {
        setAppBarTitle(R.string.alert_reminder)
        // F6 series models drop the last (fall alert) entry
        if (DeviceConfigMMKV.isF6SeriesModelBound()) {
            // Because this runs before the adapter is built, F6 users get no fall toggle, so the
            // index-5 update in bindEvent never runs for them.
            alertList.removeLast()
        }
        adapter = AlertReminderAdapter(supportActivity, alertList)
        requireView().findViewById<RecyclerView>(R.id.alertRecyclerView).run {
            // Qualified because inside run, a bare adapter means the RecyclerView's own property.
            adapter = this@FSeriesAlertSettingFragment.adapter
            addPaddingItemDecoration(this)
        }
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressedSupport()
        }
        adapter.setOnToggleChanged { item, isChecked ->
            if (item.name == R.string.fall_alert) {
                execute(rxLifeScope) {
                    // The second argument is true when a relative's setting is being changed.
                    FSeriesNetworkService.toggleFallReminder(isChecked,
                        !familyUserUid.isNullOrEmpty())
                    // The settings are fetched again and cached, so the switch shows the device's
                    // stored fall value rather than the toggled one; a relative's come from their config.
                    if (familyUserUid.isNullOrEmpty()) DeviceConfigMMKV.fSettings =
                        FSeriesNetworkService.getAlertAndDeviceInfo().fSeriesDeviceSettings
                    else DeviceConfigMMKV.familyFSettings?.fallDown = JsonKit.getInstance().fromJson(RxHttp.getEncrypt("/user/config/query")
                        .addAll(hashMapOf("uid" to familyUserUid)).addHeader("decrypt", "1").setDecoderEnabled(true)
                        .toParser(JsonParse<JsonElement>()).await(), FSeriesDeviceSettings::class.java).fallDown
                    // index 5 is the fall alert entry
                    alertList[5].enable = (if (familyUserUid.isNullOrEmpty()) DeviceConfigMMKV.fSettings else DeviceConfigMMKV.familyFSettings)?.fallDown == 1
                    adapter.notifyItemChanged(5)
                }
            } else {
                updateAlertSetting(item.name, isChecked, !familyUserUid.isNullOrEmpty())
            }
        }
    }

    override fun doExtra() {
        // For example, arg1 = [1,0,1,0,0,0] turns on only heart rate and SpO2; a removed entry
        // makes find return null, so nothing is set.
        alertList.find { it.name == R.string.hr_alert }?.enable = alertConfig[0] == 1
        alertList.find { it.name == R.string.temperature_alert }?.enable = alertConfig[1] == 1
        alertList.find { it.name == R.string.spo2h_alert }?.enable = alertConfig[2] == 1
        alertList.find { it.name == R.string.blood_pressure_alert }?.enable = alertConfig[3] == 1
        alertList.find { it.name == R.string.fence_alert }?.enable = alertConfig[4] == 1
        alertList.find { it.name == R.string.fall_alert }?.enable = if (familyUserUid.isNullOrEmpty())
            DeviceConfigMMKV.fSettings?.fallDown == 1
        else DeviceConfigMMKV.familyFSettings?.fallDown == 1
    }

    private fun updateAlertSetting(alertName: Int, isEnable: Boolean, isFamily: Boolean = false) {
        // Without a stored user, no request is sent and no result is set.
        val user = UserConfigMMKV.getUser() ?: return
        execute(rxLifeScope) {
            // The map starts with one switch field, e.g. turning temperature off gives twSwitch =
            // 0.
            val paramsMap = hashMapOf<String, Any?>(getParamsName(alertName) to if (isEnable) 1 else 0)
            if (isFamily) {
                paramsMap["familyUserId"] = familyUserUid
                paramsMap["mainUserId"] = user.uid
                // A relative's switch is stored on the family relation, so both user ids go with
                // it.
                RxHttp.postEncryptJson("/family/updateFmRelation")
                    .addAll(JsonKit.parseToJson(paramsMap))
                    .addHeader("decrypt", "1")
                    .setDecoderEnabled(true)
                    .toParser(FamilyRelationUpdateParser()).await()
            } else {
                paramsMap["createUserUid"] = user.uid
                paramsMap["uid"] = if (familyUserUid.isNullOrEmpty()) user.uid else familyUserUid
                RxHttp.postEncryptJson("/user/config/update")
                    .addAll(JsonKit.parseToJson(paramsMap))
                    .addHeader("decrypt", "1")
                    .setDecoderEnabled(true)
                    .toParser(UserConfigUpdateParser()).await()
            }
        }
        setFragmentResult(Activity.RESULT_OK, null)
    }

    /**
     * Fall alert has no case because bindEvent sends it through FSeriesNetworkService instead.
     */
    private fun getParamsName(alertName: Int): String {
        return when (alertName) {
            R.string.hr_alert -> "heartSwitch"
            R.string.temperature_alert -> "twSwitch"
            R.string.spo2h_alert -> "spo2Switch"
            R.string.blood_pressure_alert -> "bpSwitch"
            R.string.fence_alert -> "fenceSwitch"
            else -> ""
        }
    }
}
