/*
 * Lists six device toggles for a G-series device and sends each change back to the device through
 * GSeriesBleService. Initial states come from two live values: the night SpO2 auto-detect flag and
 * a CustomSettingData that the dialog caches in a field. Five toggles edit that cached object in
 * place, then rebuild a full CustomSetting from it and send it. Changes are sent only once the
 * cache has been filled. The night SpO2 toggle instead sends its own AllSetSetting command.
 * Dismissing through the next action posts a FreeMemberGiveEvent.
 */
package com.zenvolix.bestlink.module.connect.gSeries

import android.widget.TextView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.DeviceSwitchSettingDialog
import com.zenvolix.bestlink.entity.AlertSwitchConfig
import com.zenvolix.bestlink.event.FreeMemberGiveEvent
import com.evmero.protocol.model.enums.EAllSetType
import com.evmero.protocol.model.enums.EFunctionStatus
import com.evmero.protocol.model.settings.AllSetSetting
import com.evmero.protocol.model.settings.CustomSetting
import com.evmero.protocol.model.settings.CustomSettingData
import org.greenrobot.eventbus.EventBus

class GSeriesSwitchSettingDialog : DeviceSwitchSettingDialog() {

    override fun initialize() {
        super.initialize()
        requireView().findViewById<TextView>(R.id.nextStep).setText(R.string.finish)
    }

    /**
     * Null until the liveCustomSetting observer delivers a value; every toggle except night SpO2
     * mutates this object, and buildSetting reads it.
     */
    private var customSettingData: CustomSettingData? = null

    /**
     * Observers are registered on each call and the list is built right after, so the states
     * reflect only values delivered by then; before any delivery the SpO2 flag stays false and
     * every null comparison against SUPPORT_OPEN shows the switch as off.
     */
    override suspend fun getSwitchList(): MutableList<AlertSwitchConfig> {
        var spo2NightSwitch = false
        GSeriesBleService.liveCustomSetting.observe(this) {
            customSettingData = it
        }
        GSeriesBleService.liveAutoDetectSpo2h.observe(this) {
            // Any isOpen value other than 1 counts as off.
            spo2NightSwitch = it.isOpen == 1
        }

        return mutableListOf(
            AlertSwitchConfig(
                R.string.spo2h_night_measure,
                spo2NightSwitch
            ),
            AlertSwitchConfig(
                R.string.hr_auto_measure,
                customSettingData?.autoHeartDetect == EFunctionStatus.SUPPORT_OPEN
            ),
            AlertSwitchConfig(
                R.string.bp_auto_measure,
                customSettingData?.autoBpDetect == EFunctionStatus.SUPPORT_OPEN
            ),
            AlertSwitchConfig(
                R.string.alert_when_device_disconnect,
                customSettingData?.disconnectRemind == EFunctionStatus.SUPPORT_OPEN
            ),
            AlertSwitchConfig(
                R.string.science_sleep_switch,
                customSettingData?.ppg == EFunctionStatus.SUPPORT_OPEN
            ),
            AlertSwitchConfig(
                R.string.low_spo2h_alert_in_night,
                customSettingData?.lowSpo2hRemain == EFunctionStatus.SUPPORT_OPEN
            ),
        )
    }

    /**
     * Toggles are matched by the string resource id used as the entity name.
     */
    override fun onToggleChange(entity: AlertSwitchConfig, flag: Boolean) {
        when (entity.name) {
            R.string.alert_when_device_disconnect -> {
                customSettingData?.disconnectRemind =
                    (if (flag) EFunctionStatus.SUPPORT_OPEN else EFunctionStatus.SUPPORT_CLOSE)
                // The safe call skips sending entirely while the cache is null, so buildSetting's
                // non-null assertions are not reached from here.
                customSettingData?.also {
                    GSeriesBleService.configCustomSettings(buildSetting())
                }
            }
            R.string.bp_auto_measure -> {
                customSettingData?.autoBpDetect =
                    (if (flag) EFunctionStatus.SUPPORT_OPEN else EFunctionStatus.SUPPORT_CLOSE)
                customSettingData?.also {
                    GSeriesBleService.configCustomSettings(buildSetting())
                }
            }
            R.string.hr_auto_measure -> {
                customSettingData?.autoHeartDetect =
                    (if (flag) EFunctionStatus.SUPPORT_OPEN else EFunctionStatus.SUPPORT_CLOSE)
                customSettingData?.also {
                    GSeriesBleService.configCustomSettings(buildSetting())
                }
            }
            R.string.low_spo2h_alert_in_night -> {
                customSettingData?.lowSpo2hRemain =
                    (if (flag) EFunctionStatus.SUPPORT_OPEN else EFunctionStatus.SUPPORT_CLOSE)
                customSettingData?.also {
                    GSeriesBleService.configCustomSettings(buildSetting())
                }
            }
            R.string.science_sleep_switch -> {
                customSettingData?.ppg =
                    (if (flag) EFunctionStatus.SUPPORT_OPEN else EFunctionStatus.SUPPORT_CLOSE)
                customSettingData?.also {
                    GSeriesBleService.configCustomSettings(buildSetting())
                }
            }
            R.string.spo2h_night_measure -> {
                // Only the last field of this fixed AllSetSetting varies: 1 when switched on, 0
                // when off.
                GSeriesBleService.configAutoDetectSpo2h(
                    AllSetSetting(
                        EAllSetType.SPO2H_NIGHT_AUTO_DETECT,
                        22,
                        0,
                        8,
                        0,
                        0,
                        if (flag) 1 else 0
                    )
                )
            }
        }
    }

    /**
     * Requires a non-null cache and throws otherwise. The first three flags are always true, heart
     * and BP detection are reduced to booleans (on only for SUPPORT_OPEN), and the remaining three
     * statuses are copied unchanged.
     */
    private fun buildSetting() = CustomSetting(
        true,
        true,
        true,
        customSettingData!!.autoHeartDetect == EFunctionStatus.SUPPORT_OPEN,
        customSettingData!!.autoBpDetect == EFunctionStatus.SUPPORT_OPEN
    ).apply {
        this.isOpenDisconnectRemind = customSettingData!!.disconnectRemind
        this.setIsOpenPPG(customSettingData!!.ppg)
        this.isOpenSpo2hLowRemind = customSettingData!!.lowSpo2hRemain
    }

    override fun nextActionWithDismiss() {
        EventBus.getDefault().post(FreeMemberGiveEvent())
    }

}
