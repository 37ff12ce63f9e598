/*
 * Shows five alert switches for the user or a family member and sends each toggle to the server.
 * Initial states come from an integer array argument whose first five slots map in order to heart
 * rate, temperature, SpO2, blood pressure and fence alerts, with 1 meaning on. On a toggle, the
 * adapter callback passes the alert's string resource to updateAlertSetting. That method maps the
 * resource to a server key and posts it to a family-relation or user-config endpoint, chosen by
 * whether a family uid argument is present.
 */
package com.zenvolix.bestlink.module.connect.kSeries

import android.app.Activity
import android.view.View
import androidx.annotation.StringRes
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.AlertSwitchConfig
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.connect.AlertReminderAdapter
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.jstudio.jkit.JsonKit
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class KSeriesAlertSettingFragment : CommonFragment() {
    private lateinit var adapter: AlertReminderAdapter
    /**
     * Only indices 0 to 4 are read, in doExtra. The six-zero default leaves every switch off when
     * no array is passed.
     */
    private val alertConfig by lazy { arguments?.getIntArray("arg1") ?: intArrayOf(0, 0, 0, 0, 0, 0) }
    private val familyUserUid by lazy { arguments?.getString("arg2") }
    private val alertList = mutableListOf(
        AlertSwitchConfig(R.string.hr_alert, false),
        AlertSwitchConfig(R.string.temperature_alert, false),
        AlertSwitchConfig(R.string.spo2h_alert, false),
        AlertSwitchConfig(R.string.blood_pressure_alert, false),
        AlertSwitchConfig(R.string.fence_alert, false),
    )

    override fun initialize() {
        setAppBarTitle(R.string.alert_reminder)
        adapter = AlertReminderAdapter(supportActivity, alertList)
        requireView().findViewById<RecyclerView>(R.id.alertRecyclerView).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.alertRecyclerView).addPaddingItemDecoration()
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressedSupport()
        }
        // Family mode is on whenever the arg2 uid is non-empty, so flipping any row with it set
        // posts to the family endpoint.
        adapter.setOnToggleChanged { item, isEnable ->
            updateAlertSetting(
                item.name,
                isEnable,
                !familyUserUid.isNullOrEmpty(),
            )
        }
    }

    /**
     * Each item is matched by its string resource rather than by list position, so reordering
     * alertList does not change which array slot drives it.
     */
    override fun doExtra() {
        alertList.find { it.name == R.string.hr_alert }?.enable = alertConfig[0] == 1
        alertList.find { it.name == R.string.temperature_alert }?.enable = alertConfig[1] == 1
        alertList.find { it.name == R.string.spo2h_alert }?.enable = alertConfig[2] == 1
        alertList.find { it.name == R.string.blood_pressure_alert }?.enable = alertConfig[3] == 1
        alertList.find { it.name == R.string.fence_alert }?.enable = alertConfig[4] == 1
    }

    private fun updateAlertSetting(
        @StringRes name: Int,
        isEnable: Boolean,
        isFamily: Boolean = false,
    ) {
        // Without a stored user nothing is sent and no fragment result is set.
        val user = UserConfigMMKV.user ?: return
        execute(rxLifeScope) {
            val params = hashMapOf<String, Any?>()
            // Example: turning the SpO2 switch on puts spo2Switch = 1 in the body, alongside the
            // uid fields added below.
            params[getParamsName(name)] = if (isEnable) 1 else 0
            if (isFamily) {
                params["familyUserId"] = familyUserUid
                params["mainUserId"] = user.uid
                RxHttp.postEncryptJson("/family/updateFmRelation")
                    .addAll(JsonKit.parseToJson(params))
                    .addHeader("decrypt", "1")
                    .setDecoderEnabled(true)
                    .toParser(object : BodyParser<Any>() {})
                    .await()
            } else {
                params["createUserUid"] = user.uid
                // This branch runs when familyUserUid is null or empty, and both fall back
                // to the user's own uid.
                params["uid"] = if (familyUserUid.isNullOrEmpty()) user.uid else familyUserUid
                RxHttp.postEncryptJson("/user/config/update")
                    .addAll(JsonKit.parseToJson(params))
                    .addHeader("decrypt", "1")
                    .setDecoderEnabled(true)
                    .toParser(object : BodyParser<Any>() {})
                    .await()
            }
        }
        setFragmentResult(Activity.RESULT_OK, null)
    }

    private fun getParamsName(@StringRes name: Int): String {
        // Any resource not listed here maps to an empty key, so its value would be sent under that
        // empty name.
        return when (name) {
            R.string.hr_alert -> "heartSwitch"
            R.string.temperature_alert -> "twSwitch"
            R.string.spo2h_alert -> "spo2Switch"
            R.string.blood_pressure_alert -> "bpSwitch"
            R.string.fence_alert -> "fenceSwitch"
            else -> ""
        }
    }

    override fun setViewLayout(): Int = R.layout.fragment_alert_reminder

}
