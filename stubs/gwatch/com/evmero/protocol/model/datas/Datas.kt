// Stand-in for the G-series watch SDK (com.evmero.protocol): what the watch reports (from app.standin.GWatch's state and the measurements a test hands it).
package com.evmero.protocol.model.datas

import com.evmero.protocol.model.enums.EBPDetectModel
import com.evmero.protocol.model.enums.EFunctionStatus
import com.evmero.protocol.model.enums.EFunctionStatus.SUPPORT
import com.evmero.protocol.model.enums.ELanguage
import com.evmero.protocol.model.enums.EPwdStatus
import com.evmero.protocol.model.enums.ESex
import com.evmero.protocol.model.enums.EWeatherType
import com.evmero.protocol.model.settings.Alarm2Setting
import com.evmero.protocol.model.settings.AlarmSetting

/** month 1-12. */
class TimeData(
    var year: Int = 0, var month: Int = 0, var day: Int = 0, var hour: Int = 0, var minute: Int = 0, var second: Int = 0
)

class PwdData(private val mStatus: EPwdStatus, val deviceVersion: String?) {
    fun getmStatus() = mStatus
}

class AlarmData(val alarmSettingList: List<AlarmSetting>)
class AlarmData2(val alarm2SettingList: List<Alarm2Setting>)
class AllSetData(var isOpen: Int = 0)
/** batteryLevel 0-4 (quarters). */
class BatteryData(val batteryLevel: Int)
class BpData(var progress: Int = 0, var highPressure: Int = 0, var lowPressure: Int = 0)
class BpSettingData(var model: EBPDetectModel = EBPDetectModel.DETECT_MODEL_PUBLIC, var highPressure: Int = 120, var lowPressure: Int = 80)
class HeartWaringData(var heartHigh: Int = 120, var heartLow: Int = 50, var isOpen: Boolean = false)
class LanguageData(val language: ELanguage)
class LowPowerData(val openState: Int)
class PersonInfoData(val sex: ESex, val height: Int, val weight: Int, val age: Int, val stepTarget: Int)
class ScreenLightTimeData(var minDuration: Int = 3, var maxDuration: Int = 30, var currentDuration: Int = 5)
class SportModelStateData(val isOpen: Boolean, val sportType: Int)
class WeatherStatusData(var crc: Int = 0, var isOpen: Boolean = false, var weatherType: EWeatherType = EWeatherType.C)
class WeatherData2(val time: TimeData, val temperatureF: Int, val temperatureC: Int, val weatherState: Int, val uv: Int, val source: Int)

class LongSeatData {
    var isOpen = false
    var startHour = 9
    var startMinute = 0
    var endHour = 18
    var endMinute = 0
    var threshold = 60
    var status = 0
}

class NightTurnWristeData {
    var isNightTureWirsteStatusOpen = false
    var isSupportCustomSettingTime = true
    var startTime = TimeData(hour = 8)
    var endTime = TimeData(hour = 22)
    var level = 5
    var defaultLevel = 5
}

/** What the watch can do; all supported unless a test says otherwise. wathcDay: days of data it keeps. */
class FunctionDeviceSupportData {
    var bp = SUPPORT; var drink = SUPPORT; var longseat = SUPPORT; var heartWaring = SUPPORT; var weChatSport = SUPPORT
    var camera = SUPPORT; var fatigue = SUPPORT; var spo2H = SUPPORT; var spo2HAdjuster = SUPPORT; var spo2HBreathBreak = SUPPORT
    var women = SUPPORT; var alarm2 = SUPPORT; var newCalcSport = SUPPORT; var countDown = SUPPORT; var angioAdjuster = SUPPORT
    var screenLight = SUPPORT; var heartDetect = SUPPORT; var sportModel = SUPPORT; var nightTurnSetting = SUPPORT
    var hidFuction = SUPPORT; var screenStyleFunction = SUPPORT; var beathFunction = SUPPORT; var hrvFunction = SUPPORT
    var weatherFunction = SUPPORT; var screenLightTime = SUPPORT; var precisionSleep = SUPPORT; var ecg = SUPPORT
    var multSportModel = SUPPORT; var lowPower = SUPPORT; var findDeviceByPhone = SUPPORT
    var wathcDay = 3
    var weatherStyle = 1
}

class FunctionSocailMsgData {
    var phone = EFunctionStatus.SUPPORT_CLOSE; var msg = EFunctionStatus.SUPPORT_CLOSE; var wechat = EFunctionStatus.SUPPORT_CLOSE
    var qq = EFunctionStatus.SUPPORT_CLOSE; var facebook = EFunctionStatus.SUPPORT_CLOSE; var twitter = EFunctionStatus.SUPPORT_CLOSE
    var linkin = EFunctionStatus.SUPPORT_CLOSE; var whats = EFunctionStatus.SUPPORT_CLOSE; var line = EFunctionStatus.SUPPORT_CLOSE
    var instagram = EFunctionStatus.SUPPORT_CLOSE; var snapchat = EFunctionStatus.SUPPORT_CLOSE; var skype = EFunctionStatus.SUPPORT_CLOSE
    var gmail = EFunctionStatus.SUPPORT_CLOSE; var other = EFunctionStatus.SUPPORT_CLOSE
}

/**
 * One five-minute record: the arrays hold one value per minute (heart rate in ppgs, SpO2 in oxygens, breathing in
 * resRates); calValue kcal/1000 and disValue km.
 */
class OriginData3 {
    private var mTime = TimeData()
    fun getmTime() = mTime
    fun setmTime(time: TimeData) { mTime = time }
    var ppgs = IntArray(5); var oxygens = IntArray(5); var resRates = IntArray(5); var cardiacLoads = IntArray(5)
    var highValue = 0; var lowValue = 0; var stepValue = 0; var calValue = 0.0; var disValue = 0.0
    var tempOne = 0f; var bloodGlucose = 0f
}

/**
 * The three classes here have no fields, so a list or value handed over through them carries no
 * reading; the SDK's classes of these names hold the measured data.
 */
class OriginHalfHourData
class HRVOriginData
class Spo2hOriginData

class TemptureData {
    private var mTime = TimeData()
    fun getmTime() = mTime
    fun setmTime(time: TimeData) { mTime = time }
    var tempture = 0f
}

/** Durations in minutes; sleepLine one digit per five minutes. */
open class SleepData {
    var date: String? = null
    var sleepDown = TimeData(); var sleepUp = TimeData()
    var allSleepTime = 0; var deepSleepTime = 0; var lowSleepTime = 0
    var cali_flag = 0; var sleepQulity = 0; var wakeCount = 0
    var sleepLine = ""
}

/** Sleep of a watch with precision sleep: the SDK hands these out through getters. */
class SleepPrecisionData : SleepData() {
    @JvmField var sleepTag = 0; @JvmField var deepScore = 0; @JvmField var sleepEfficiencyScore = 0; @JvmField var fallAsleepScore = 0
    @JvmField var sleepTimeScore = 0; @JvmField var exitSleepMode = 0; @JvmField var deepAndLightMode = 0; @JvmField var otherDuration = 0
    @JvmField var firstDeepDuration = 0; @JvmField var getUpDuration = 0; @JvmField var getUpToDeepAve = 0; @JvmField var onePointDuration = 0
    @JvmField var insomniaTag = 0; @JvmField var insomniaScore = 0; @JvmField var insomniaTimes = 0; @JvmField var insomniaLength = 0
    @JvmField var insomniaDuration = 0; @JvmField var accurateType = 0; @JvmField var laster = 0; @JvmField var next = 0
    @JvmField var getUpScore = 0; @JvmField var sleepSourceStr: String? = null
    @JvmField var startInsomniaTime: String? = null; @JvmField var stopInsomniaTime: String? = null
    @JvmField var insomniaBeanList: List<Any>? = null
    fun getSleepTag() = sleepTag; fun getDeepScore() = deepScore; fun getSleepEfficiencyScore() = sleepEfficiencyScore
    fun getFallAsleepScore() = fallAsleepScore; fun getSleepTimeScore() = sleepTimeScore; fun getExitSleepMode() = exitSleepMode
    fun getDeepAndLightMode() = deepAndLightMode; fun getOtherDuration() = otherDuration; fun getFirstDeepDuration() = firstDeepDuration
    fun getGetUpDuration() = getUpDuration; fun getGetUpToDeepAve() = getUpToDeepAve; fun getOnePointDuration() = onePointDuration
    fun getInsomniaTag() = insomniaTag; fun getInsomniaScore() = insomniaScore; fun getInsomniaTimes() = insomniaTimes
    fun getInsomniaLength() = insomniaLength; fun getInsomniaDuration() = insomniaDuration; fun getSleepSourceStr() = sleepSourceStr
    fun getAccurateType() = accurateType; fun getLaster() = laster; fun getNext() = next; fun getGetUpScore() = getUpScore
}

/** One sport session: kcals in kcal/1000, distance in km, sportTime in seconds, peisu seconds per km. */
class SportModelOriginHeadData {
    var startTime = TimeData(); var stopTime = TimeData()
    var sportType = 0; var sportTime = 0; var stepCount = 0; var kcals = 0.0; var distance = 0.0; var averRate = 0
    var peisu = 0; var pauseCount = 0; var pauseTime = 0; var oxsporttimes = 0; var recordCount = 0; var crc = 0
}

/** One minute of a sport session. */
class SportModelOriginItemData(var rate: Int = 0, var stepCount: Int = 0, var kcal: Double = 0.0, var distance: Double = 0.0, var minute: Int = 0)

class EcgDetectInfo(var drawFrequency: Int = 250)
class EcgDetectState(var progress: Int = 0, var wear: Int = 0, var hr2: Int = 0, var hrv: Int = 0, var qtc: Int = 0)
class EcgDetectResult(
    var isSuccess: Boolean = false, var timeBean: TimeData = TimeData(), var aveHeart: Int = 0, var aveHrv: Float = 0f, var aveQT: Double = 0.0
)
