/*
 * Settings screen that lists the raise-wrist and anti-lost switches in a RecyclerView through
 * AlertReminderAdapter. initialize must run before bindEvent, because bindEvent uses the lateinit
 * adapter. doExtra sets the rows' enable flags in place from the cached settings. toggleChanged
 * writes each change to DeviceConfigMMKV.aSettings with a read-modify-write step and sends a
 * matching Bluetooth command. It also has branches for sedentary, schedule and accident-monitoring
 * names.
 */
package com.zenvolix.bestlink.module.connect.aSeries

import android.view.View
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.AlertSwitchConfig
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.module.connect.AlertReminderAdapter
import com.zenvolix.bestlink.tools.addPaddingItemDecoration

class ASeriesSwitchSettingFragment : CommonFragment() {

    /**
     * Touching this before initialize throws UninitializedPropertyAccessException.
     */
    private lateinit var adapter: AlertReminderAdapter

    /**
     * Both rows start off until doExtra loads the cache. doExtra finds them by position: index 0
     * is raise-wrist and index 1 is anti-lost.
     */
    private val alertList: MutableList<AlertSwitchConfig> = mutableListOf(
        AlertSwitchConfig(R.string.raisewrist_to_brighten_the_screen, false),
        AlertSwitchConfig(R.string.anti_lost_reminder, false)
    )

    override fun setViewLayout() = R.layout.fragment_alert_reminder

    override fun initialize() {
        setAppBarTitle(R.string.switch_setting)
        // The adapter is given this same list object, and doExtra later mutates its entries.
        adapter = AlertReminderAdapter(supportActivity, alertList)
        requireView().findViewById<RecyclerView>(R.id.alertRecyclerView).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.alertRecyclerView).addPaddingItemDecoration()
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener { supportActivity.onBackPressedSupport() }
        adapter.setOnToggleChanged { entity, flag ->
            toggleChanged(entity, flag)
        }
    }

    /**
     * Uses fixed indexes, so reordering or inserting rows in alertList means changing these lines
     * too.
     */
    override fun doExtra() {
        val aSettings = DeviceConfigMMKV.aSettings
        alertList[0].enable = aSettings.raiseWristBrightenScreen == 1
        alertList[1].enable = aSettings.antiLostAlarmSwitch == 1
    }

    /**
     * Dispatches on the string resource id. Ids with no branch are ignored.
     */
    private fun toggleChanged(entity: AlertSwitchConfig, flag: Boolean) {
        when (entity.name) {
            R.string.anti_lost_reminder -> {
                val aSettings = DeviceConfigMMKV.aSettings
                aSettings.antiLostAlarmSwitch = if (flag) 1 else 0
                DeviceConfigMMKV.aSettings = aSettings
                // Stored as 1 or 0, but sent to the device as 2 or 0. The send result is not
                // checked.
                ASeriesBleService.settingAntiLose(if (flag) 2 else 0)
            }
            R.string.raisewrist_to_brighten_the_screen -> {
                val aSettings = DeviceConfigMMKV.aSettings
                aSettings.raiseWristBrightenScreen = if (flag) 1 else 0
                DeviceConfigMMKV.aSettings = aSettings
                ASeriesBleService.settingRaiseScreen(if (flag) 1 else 0)
            }
            // Adds 128 to the repeat value when turning on and subtracts 128 when turning off. For
            // example, 7 becomes 135, and 135 becomes 7. The other sedentary times and the
            // interval are sent as cached.
            R.string.sedentary_remind -> {
                val aSettings = DeviceConfigMMKV.aSettings
                rxLifeScope.launch {
                    val bool = ASeriesBleService.settingLongsite(
                        aSettings.sedentaryAlarmStartTime1[0],
                        aSettings.sedentaryAlarmStartTime1[1],
                        aSettings.sedentaryAlarmEndTime1[0],
                        aSettings.sedentaryAlarmEndTime1[1],
                        aSettings.sedentaryAlarmStartTime2[0],
                        aSettings.sedentaryAlarmStartTime2[1],
                        aSettings.sedentaryAlarmEndTime2[0],
                        aSettings.sedentaryAlarmEndTime2[1],
                        aSettings.sedentaryAlarmIntervalTime,
                        if (flag) aSettings.sedentaryRepeat + 128 else aSettings.sedentaryRepeat - 128
                    )
                    // On a false result the coroutine ends and the cache keeps its old sedentary
                    // values.
                    if (!bool) return@launch
                    // 更新缓存
                    val tempSettings = DeviceConfigMMKV.aSettings
                    // On success, both the boolean switch and the adjusted repeat value are saved
                    // together.
                    tempSettings.sedentarySwitch = flag
                    tempSettings.sedentaryRepeat =
                        if (flag) aSettings.sedentaryRepeat + 128 else aSettings.sedentaryRepeat - 128
                    DeviceConfigMMKV.aSettings = tempSettings
                }
            }
            R.string.schedule_switch -> {
                val aSettings = DeviceConfigMMKV.aSettings
                // Cached as 1 or 0, while the device receives the boolean directly.
                aSettings.scheduleSwitch = if (flag) 1 else 0
                DeviceConfigMMKV.aSettings = aSettings
                ASeriesBleService.settingScheduleSwitch(flag)
            }
            R.string.accident_monitoring -> {
                val aSettings = DeviceConfigMMKV.aSettings
                aSettings.accidentMonitoring = if (flag) 1 else 0
                DeviceConfigMMKV.aSettings = aSettings
                ASeriesBleService.settingAccidentMode(flag)
            }
        }
    }

}
