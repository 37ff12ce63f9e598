/*
 * Shows a list of alert toggles for a G-series device user and pushes each toggle change to the
 * device, the server, or both. With an empty familyUserUid it shows six rows, and live BLE
 * settings keep the sedentary and heart-rate rows in sync. With a family member uid the sedentary
 * row is removed and every change goes to the family relation endpoint. Rows are addressed by list
 * index, so initialize must build the adapter and drop that row before bindEvent and doExtra use
 * them.
 */
package com.zenvolix.bestlink.module.connect.gSeries

import android.content.Context
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.AlertSwitchConfig
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.connect.AlertReminderAdapter
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.jstudio.jkit.JsonKit
import com.evmero.protocol.model.datas.HeartWaringData
import com.evmero.protocol.model.datas.LongSeatData
import com.evmero.protocol.model.settings.HeartWaringSetting
import com.evmero.protocol.model.settings.LongSeatSetting
import kotlinx.android.synthetic.main.fragment_alert_reminder.*
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class GSeriesAlertSettingFragment : CommonFragment() {

    /**
     * Alert states from the caller, where 1 means enabled; only indices 0 to 4 are read, as heart
     * rate, temperature, SpO2, blood pressure and fence.
     */
    private val alertConfig by lazy {
        arguments?.getIntArray("arg1") ?: intArrayOf(0, 0, 0, 0, 0, 0)
    }

    /**
     * Null or empty means the signed-in user's own settings; any other value means editing a
     * family member's alerts.
     */
    internal val familyUserUid by lazy {
        arguments?.getString("arg2")
    }

    /**
     * Row order is relied on by index in doExtra and the BLE observers; string resource ids
     * identify each row when toggled.
     */
    private val alertList = mutableListOf(
        AlertSwitchConfig(R.string.sedentary_remind, false),
        AlertSwitchConfig(R.string.hr_alert, false),
        AlertSwitchConfig(R.string.temperature_alert, false),
        AlertSwitchConfig(R.string.spo2h_alert, false),
        AlertSwitchConfig(R.string.blood_pressure_alert, false),
        AlertSwitchConfig(R.string.fence_alert, false),
    )

    /**
     * Last settings reported by the device; both stay null until the first BLE report arrives.
     */
    private var gLongSeatData: LongSeatData? = null
    private var gHeartWaringData: HeartWaringData? = null
    private lateinit var adapter: AlertReminderAdapter

    override fun setViewLayout(): Int = R.layout.fragment_alert_reminder

    override fun initialize() {
        setAppBarTitle(R.string.alert_reminder)

        // Dropping the sedentary row shifts every later row down one index, so heart rate becomes
        // row 0.
        if (!familyUserUid.isNullOrEmpty()) {
            alertList.removeAt(0)
        }

        adapter = AlertReminderAdapter(supportActivity as Context, alertList)
        alertRecyclerView.adapter = adapter
        alertRecyclerView.addPaddingItemDecoration()
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener {
            supportActivity.onBackPressedSupport()
        }

        adapter.setOnToggleChanged { item, isEnable ->
            gSeriesToggleChanged(item, isEnable)
        }
    }

    override fun doExtra() {
        if (familyUserUid.isNullOrEmpty()) {
            enableGSeriesLiveObserve()

            // Both branches apply the same mapping by shifting the row index. For example,
            // alertConfig [1,0,1,0,0,0] turns heart rate and SpO2 on and the rest off.
            alertList[1].enable = alertConfig[0] == 1
            alertList[2].enable = alertConfig[1] == 1
            alertList[3].enable = alertConfig[2] == 1
            alertList[4].enable = alertConfig[3] == 1
            alertList[5].enable = alertConfig[4] == 1
        } else {
            alertList[0].enable = alertConfig[0] == 1
            alertList[1].enable = alertConfig[1] == 1
            alertList[2].enable = alertConfig[2] == 1
            alertList[3].enable = alertConfig[3] == 1
            alertList[4].enable = alertConfig[4] == 1
        }
    }

    private fun enableGSeriesLiveObserve() {
        // Called only for the own user, so the sedentary row is still at index 0; the copy keeps
        // the time window and threshold for later toggles.
        GSeriesBleService.liveLongSeatSetting.observe(this) {
            gLongSeatData = LongSeatData().apply {
                isOpen = it.isOpen
                startHour = it.startHour
                startMinute = it.startMinute
                endHour = it.endHour
                endMinute = it.endMinute
                threshold = it.threshold
                status = it.status
            }
            alertList[0].enable = it.isOpen
            adapter.notifyItemChanged(0)
        }

        // Row 1 is heart rate only in the six-row own-user layout, which is the only case that
        // registers this observer.
        GSeriesBleService.liveHeartWarningSetting.observe(this) {
            gHeartWaringData = it
            alertList[1].enable = it.isOpen
            adapter.notifyItemChanged(1)
        }
    }

    /**
     * G系列 提醒开关变更处理
     * @param item 提醒配置
     * @param isEnable 启用状态
     */
    private fun gSeriesToggleChanged(item: AlertSwitchConfig, isEnable: Boolean) {
        // Rows are matched by their string resource id, not their position, so this works with
        // either list layout.
        when (item.name) {
            R.string.sedentary_remind -> {
                // Before the device reports its settings, toggling sedentary sends nothing and
                // makes no server call.
                gLongSeatData?.let {
                    GSeriesBleService.configLongSeat(
                        LongSeatSetting(
                            it.startHour,
                            it.startMinute,
                            it.endHour,
                            it.endMinute,
                            it.threshold,
                            isEnable
                        )
                    )
                }
            }
            R.string.hr_alert -> {
                val paraName = "heartSwitch"
                // The server is updated in both modes, but the device is only written for the own
                // user.
                controlAlertSwitch(paraName, isEnable, !familyUserUid.isNullOrEmpty())

                if (familyUserUid.isNullOrEmpty()) {
                    // 保留原有的心率过高/过低阈值，只改变开关状态
                    gHeartWaringData?.let {
                        // Skipped until a heart warning report has been received, since the
                        // thresholds come from it.
                        GSeriesBleService.configHeartWarning(
                            HeartWaringSetting(
                                it.heartHigh,
                                it.heartLow,
                                isEnable
                            )
                        )
                    }
                }
            }
            R.string.temperature_alert -> {
                val paraName = "twSwitch"
                controlAlertSwitch(paraName, isEnable, !familyUserUid.isNullOrEmpty())
            }
            R.string.spo2h_alert -> {
                val paraName = "spo2Switch"
                controlAlertSwitch(paraName, isEnable, !familyUserUid.isNullOrEmpty())
            }
            R.string.blood_pressure_alert -> {
                val paraName = "bpSwitch"
                controlAlertSwitch(paraName, isEnable, !familyUserUid.isNullOrEmpty())
            }
            R.string.fence_alert -> {
                val paraName = "fenceSwitch"
                controlAlertSwitch(paraName, isEnable, !familyUserUid.isNullOrEmpty())
            }
            else -> {}
        }
    }

    /**
     * Returns without a request when no user is stored, and the request runs in a scope tied to
     * the fragment's lifecycle.
     */
    private fun controlAlertSwitch(alertName: String, isEnable: Boolean, isFamily: Boolean) {
        val user = UserConfigMMKV.getUser() ?: return
        rxLifeScope.launch {
            val params = HashMap<String, Any?>()
            // For example, enabling heart rate for the own user sends heartSwitch 1 with
            // createUserUid and uid both set to the user's uid.
            params[alertName] = if (isEnable) 1 else 0
            if (isFamily) {
                params["familyUserId"] = familyUserUid
                params["mainUserId"] = user.uid
                // The parsed response is awaited and discarded, so the toggle's displayed state
                // does not depend on it.
                RxHttp.postEncryptJson("/family/updateFmRelation")
                    .addAll(JsonKit.parseToJson(params))
                    .addHeader("decrypt", "1")
                    .setDecoderEnabled(true)
                    .toParser<Any>(object : BodyParser<Any>() {}).await()
            } else {
                params["createUserUid"] = user.uid
                params["uid"] = user.uid
                RxHttp.postEncryptJson("/user/config/update")
                    .addAll(JsonKit.parseToJson(params))
                    .addHeader("decrypt", "1")
                    .setDecoderEnabled(true)
                    .toParser<Any>(object : BodyParser<Any>() {}).await()
            }
        }
    }
}
