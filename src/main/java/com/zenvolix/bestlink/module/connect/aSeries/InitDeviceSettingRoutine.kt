/*
 * Pushes a stored ASeriesDeviceSettings to the device as a fixed sequence of ASeriesBleService
 * setting calls, waiting 200 ms after each one, and then sends weather using the application
 * context.
 */
package com.zenvolix.bestlink.module.connect.aSeries

import com.zenvolix.bestlink.basic.CommonApp
import com.zenvolix.bestlink.entity.ASeriesDeviceSettings
import kotlinx.coroutines.delay

internal class InitDeviceSettingRoutine(private val settings: ASeriesDeviceSettings) {

    suspend fun execute() {
        // Only the high threshold comes from settings; the low one is always sent as 0.
        ASeriesBleService.settingHeartAlarm(on = settings.heartRateAlarmSwitch, highHeart = settings.heartRateAlarmHigh, lowHeart = 0)
        delay(200)
        // The alarm is on only when tempSwitch is 1, so a value of 0 or 2 turns it off.
        ASeriesBleService.settingTemperatureAlarm(isOn = settings.tempSwitch == 1, temp = settings.tempAlarmHigh)
        delay(200)
        ASeriesBleService.settingHealthMonitor(intervalTime = settings.heartMonitoringIntervalTime)
        delay(200)
        //手环设置丢失提醒
        ASeriesBleService.settingAntiLose(type = settings.antiLostAlarmSwitch)
        delay(200)
        //抬腕亮屏
        ASeriesBleService.settingRaiseScreen(on = settings.raiseWristBrightenScreen)
        delay(200)
        //屏幕点亮时间
        ASeriesBleService.settingScreenTime(level = settings.screenOnTimeout)
        delay(200)
        //设置工作模式
        ASeriesBleService.settingWorkingMode(level = 0)
        delay(200)
        ASeriesBleService.sendWeatherByManually(CommonApp.obtain())
    }
}
