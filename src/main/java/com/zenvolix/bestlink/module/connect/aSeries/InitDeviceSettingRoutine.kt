package com.zenvolix.bestlink.module.connect.aSeries

import com.zenvolix.bestlink.basic.CommonApp
import com.zenvolix.bestlink.entity.ASeriesDeviceSettings
import kotlinx.coroutines.delay

/**
 * Pushes stored settings in fixed order with 200 ms between commands; weather is sent last.
 */
internal class InitDeviceSettingRoutine(private val settings: ASeriesDeviceSettings) {

    suspend fun execute() {
        // The low heart-rate threshold is always sent as 0; only the high limit comes from
        // settings.
        ASeriesBleService.settingHeartAlarm(setting = settings.heartRateAlarmSwitch, heartNum = settings.heartRateAlarmHigh, heartLow = 0)
        delay(200)
        // Only tempSwitch == 1 enables the alarm; any other value disables it.
        ASeriesBleService.settingTemperatureAlarm(tempatureSwitch = settings.tempSwitch == 1, temperture = settings.tempAlarmHigh)
        delay(200)
        ASeriesBleService.settingHealthMonitor(interval = settings.heartMonitoringIntervalTime)
        delay(200)
        //手环设置丢失提醒
        ASeriesBleService.settingAntiLose(setting = settings.antiLostAlarmSwitch)
        delay(200)
        //抬腕亮屏
        ASeriesBleService.settingRaiseScreen(setting = settings.raiseWristBrightenScreen)
        delay(200)
        //屏幕点亮时间
        ASeriesBleService.settingScreenTime(time = settings.screenOnTimeout)
        delay(200)
        //设置工作模式
        ASeriesBleService.settingWorkingMode(mode = 0)
        delay(200)
        ASeriesBleService.sendWeatherByManually(CommonApp.obtain())
    }
}
