/*
 * Shows two device switches, raise-wrist screen wake and anti-lost alarm, as rows built from the
 * cached A-series settings, and sends each flip to the watch over Bluetooth. The overridden hooks
 * supply the rows (getSwitchList), react to each toggle (onToggleChange) and run the closing
 * action (nextActionWithDismiss). The only shared state is DeviceConfigMMKV.aSettings. Each branch
 * reads that object, changes one field and assigns the whole object back so the change is stored.
 */
package com.zenvolix.bestlink.module.connect.aSeries

import android.view.View
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.DeviceSwitchSettingDialog
import com.zenvolix.bestlink.entity.AlertSwitchConfig
import com.zenvolix.bestlink.event.FreeMemberGiveEvent
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.jstudio.jkit.UIKit
import org.greenrobot.eventbus.EventBus

class ASeriesSwitchSettingDialog : DeviceSwitchSettingDialog() {

    /**
     * Runs after super.initialize, so hiding the tip and relabelling the button to "finish" are
     * applied last.
     */
    override fun initialize() {
        super.initialize()
        UIKit.gone(requireView().findViewById<View>(R.id.settingTip))
        requireView().findViewById<TextView>(R.id.nextStep).setText(R.string.finish)
    }

    /**
     * A cached value of 1 shows the switch as on, and any other value shows it as off.
     */
    override suspend fun getSwitchList(): List<AlertSwitchConfig> {
        val aSettings = DeviceConfigMMKV.aSettings
        return mutableListOf(
            AlertSwitchConfig(
                R.string.raisewrist_to_brighten_the_screen,
                aSettings.raiseWristBrightenScreen == 1
            ),
            AlertSwitchConfig(
                R.string.anti_lost_reminder,
                aSettings.antiLostAlarmSwitch == 1
            )
        )
    }

    /**
     * Branches on the row's string resource id. A name with no branch does nothing.
     */
    override fun onToggleChange(entity: AlertSwitchConfig, flag: Boolean) {
        when (entity.name) {
            // Sets or clears the 128 flag in sedentaryRepeat by adding or subtracting 128, and
            // sends every other sedentary field unchanged. For example, 31 becomes 159 when turned
            // on, and 159 becomes 31 when turned off.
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
                    // The cache is only updated when the device call returns true, so a failed
                    // send leaves the stored repeat value as it was.
                    if (!bool) return@launch
                    // 更新缓存
                    val tempSettings = DeviceConfigMMKV.aSettings
                    tempSettings.sedentaryRepeat =
                        if (flag) aSettings.sedentaryRepeat + 128 else aSettings.sedentaryRepeat - 128
                    DeviceConfigMMKV.aSettings = tempSettings
                }
            }
            R.string.raisewrist_to_brighten_the_screen -> {
                val aSettings = DeviceConfigMMKV.aSettings
                // The cache is written before the Bluetooth command, and the send result is not
                // checked here.
                aSettings.raiseWristBrightenScreen = if (flag) 1 else 0
                DeviceConfigMMKV.aSettings = aSettings
                ASeriesBleService.settingRaiseScreen(if (flag) 1 else 0)
            }
            R.string.anti_lost_reminder -> {
                val aSettings = DeviceConfigMMKV.aSettings
                aSettings.antiLostAlarmSwitch = if (flag) 1 else 0
                DeviceConfigMMKV.aSettings = aSettings
                // The cache stores 1 or 0, but the device command is sent 2 or 0.
                ASeriesBleService.settingAntiLose(if (flag) 2 else 0)
            }
        }
    }

    override fun nextActionWithDismiss() {
        EventBus.getDefault().post(FreeMemberGiveEvent())
    }
}
