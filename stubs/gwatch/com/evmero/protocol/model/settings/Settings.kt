// Stand-in for the G-series watch SDK (com.evmero.protocol): the settings the app writes to the watch (kept by app.standin.GWatch).
package com.evmero.protocol.model.settings

import com.evmero.protocol.model.datas.TimeData
import com.evmero.protocol.model.enums.EAllSetType
import com.evmero.protocol.model.enums.EFunctionStatus
import com.evmero.protocol.model.enums.ESocailMsg
import com.evmero.protocol.model.enums.ETemperatureUnit
import com.evmero.protocol.model.enums.ETimeMode
import com.evmero.protocol.model.enums.EWeatherType

/** repeatStatus: one '0'/'1' per weekday; unRepeatDate "yyyy-MM-dd" for a one-off alarm, else "0000-00-00". */
class Alarm2Setting(
    var alarmHour: Int, var alarmMinute: Int, var repeatStatus: String, var scene: Int, var unRepeatDate: String,
    var isOpen: Boolean
) {
    var alarmId = 0
}

/** An alarm of the old protocol; alarmTime is the minute of the day. */
class AlarmSetting(var alarmTime: Int = 0, var isOpen: Boolean = false) {
    val hour get() = alarmTime / 60
    val minute get() = alarmTime % 60
}

class AllSetSetting(
    val type: EAllSetType, val startHour: Int, val startMinute: Int, val endHour: Int, val endMinute: Int, val recordCount: Int,
    val isOpen: Int
)

class BpSetting(val isPrivate: Boolean, val highPressure: Int, val lowPressure: Int) {
    var angioAdjust = false
    fun setAngioAdjuste(on: Boolean) { angioAdjust = on }
}

open class ContentSetting(val content: String?)

class ContentPhoneSetting(val type: ESocailMsg, val title: String?, content: String?) : ContentSetting(content)

class CustomSetting(
    val isHaveMetricSystem: Boolean, val isMetric: Boolean, val is24Hour: Boolean, val isOpenAutoHeartDetect: Boolean,
    val isOpenAutoBpDetect: Boolean
) {
    var isOpenDisconnectRemind = EFunctionStatus.UNSUPPORT
    var isOpenPPG = EFunctionStatus.UNSUPPORT
    var isOpenSpo2hLowRemind = EFunctionStatus.UNSUPPORT
    var isOpenAutoTemperatureDetect = EFunctionStatus.UNSUPPORT
    var isOpenBloodGlucoseDetect = EFunctionStatus.UNSUPPORT
    var temperatureUnit = ETemperatureUnit.CELSIUS
    fun setIsOpenPPG(status: EFunctionStatus) { isOpenPPG = status }
}

class CustomSettingData {
    var autoHeartDetect = EFunctionStatus.SUPPORT_CLOSE
    var autoBpDetect = EFunctionStatus.SUPPORT_CLOSE
    var disconnectRemind = EFunctionStatus.SUPPORT_CLOSE
    var ppg = EFunctionStatus.SUPPORT_CLOSE
    var lowSpo2hRemain = EFunctionStatus.SUPPORT_CLOSE
    var autoTemperatureDetect = EFunctionStatus.SUPPORT_CLOSE
    var bloodGlucoseDetection = EFunctionStatus.SUPPORT_CLOSE
    var temperatureUnit = ETemperatureUnit.CELSIUS
}

class DeviceTimeSetting(val year: Int, val month: Int, val day: Int, val hour: Int, val minute: Int, val second: Int, val mode: ETimeMode)

class HeartWaringSetting(val heartHigh: Int, val heartLow: Int, val isOpen: Boolean)

class LongSeatSetting(
    val startHour: Int, val startMinute: Int, val endHour: Int, val endMinute: Int, val threshold: Int, val isOpen: Boolean
)

class NightTurnWristSetting(val isOpen: Boolean, val startTime: TimeData, val endTime: TimeData, val level: Int)

/** day: 0 today, 1 yesterday, ...; position: first five-minute slot (1-based) to read of that day. */
class ReadOriginSetting(val day: Int, val position: Int, val onlyReadOneDay: Boolean, val watchDay: Int)

class WeatherStatusSetting(val crc: Int, val isOpen: Boolean, val weatherType: EWeatherType)
