/*
 * Holds one snapshot of a wearable's settings as mutable properties with defaults. It replaces the
 * data-class equality so that the IntArray fields compare and hash by content rather than by
 * reference. equals and hashCode cover every constructor property in the same order, which keeps
 * equal instances at equal hashes. Because every property is a var, an instance whose fields
 * change after it is stored in a hash-based set or map will no longer be found under its old hash.
 */
package com.zenvolix.bestlink.entity

/**
 * The generated copy() passes each IntArray reference into the new instance, so writing into an
 * array element changes both instances; assigning a new array to the property affects only one.
 */
data class ASeriesDeviceSettings(
    var isConnected: Int = 0,
    var heartRateAlarmSwitch: Int = 1, // 心率报警开关
    var twAlarmSwitch: Int = 1, // 温度报警开关
    var sedentaryAlarmSwitch: Int = 1, // 久坐报警开关
    var antiLostAlarmSwitch: Int = 0, // 防丢提醒开关
    var sendMsgToDevice: Int = 1, // 发送消息到设备屏上开关
    var raiseWristBrightenScreen: Int = 1, // 抬腕亮屏开关
    var accidentMonitoring: Int = 1, // 意外监测
    var scheduleSwitch: Int = 1, // 日历和日期提醒开关
    var screenOnTimeout: Int = 0, // 亮屏时间
    var language: Int = 1, //设备语言    	0:英语 1:中文
    var workingMode: Int = 0, // 0:正常工作模式 1:省电模式  2:仅时钟模式  3:定位追踪模式
    var heartRateAlarmHigh: Int = 135, //心率高提醒
    var heartRateAlarmLow: Int = 45, //低 心率提醒
    var tempAlarmHigh: Int = 37, //设备高温提醒
    var sedentaryAlarmStartTime1: IntArray = intArrayOf(8, 0), //久坐开始时间 1
    var sedentaryAlarmEndTime1: IntArray = intArrayOf(12, 0),//久坐结束时间 1
    var sedentaryAlarmStartTime2: IntArray = intArrayOf(14, 0),//久坐开始时间 2
    var sedentaryAlarmEndTime2: IntArray = intArrayOf(18, 0),//久坐结束时间 2
    var sedentaryAlarmIntervalTime: Int = 30,//久坐间隔时间（分钟）
    var sedentaryRepeat: Int = 127,// 久坐生效日期
    var sedentarySwitch: Boolean = false,// 久坐总开关
    var spo2Switch: Int = 1,//血氧动态检测开关 0:关闭 1:开启
    var spo2IntervalTime: Int = 10, // 每隔多少分钟
    var heartMonitoringMode: Int = 1,//心率监测模式
    var heartMonitoringIntervalTime: Int = 10,
    var tempSwitch: Int = 1,//体温检测开关 0:关闭 1:开启
    var tempMonitoringIntervalTime: Int = 10,
    var socialSwitchs: IntArray = IntArray(16) // 0:关闭 1:开启
) {
        // Exits at the first differing property, so the cheap Int checks run before the array
        // comparisons.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            // Also handles null, since null is not an ASeriesDeviceSettings; the data class is
            // final, so no subclass can reach the field checks.
            if (other !is ASeriesDeviceSettings) return false
            if (isConnected != other.isConnected) {
                return false
            }
            if (heartRateAlarmSwitch != other.heartRateAlarmSwitch) {
                return false
            }
            if (twAlarmSwitch != other.twAlarmSwitch) {
                return false
            }
            if (sedentaryAlarmSwitch != other.sedentaryAlarmSwitch) {
                return false
            }
            if (antiLostAlarmSwitch != other.antiLostAlarmSwitch) {
                return false
            }
            if (sendMsgToDevice != other.sendMsgToDevice) {
                return false
            }
            if (raiseWristBrightenScreen != other.raiseWristBrightenScreen) {
                return false
            }
            if (accidentMonitoring != other.accidentMonitoring) {
                return false
            }
            if (scheduleSwitch != other.scheduleSwitch) {
                return false
            }
            if (screenOnTimeout != other.screenOnTimeout) {
                return false
            }
            if (language != other.language) {
                return false
            }
            if (workingMode != other.workingMode) {
                return false
            }
            if (heartRateAlarmHigh != other.heartRateAlarmHigh) {
                return false
            }
            if (heartRateAlarmLow != other.heartRateAlarmLow) {
                return false
            }
            if (tempAlarmHigh != other.tempAlarmHigh) {
                return false
            }
            // contentEquals compares element by element, so two fresh defaults, each holding its
            // own intArrayOf(8, 0), are equal here even though they are different arrays.
            if (!sedentaryAlarmStartTime1.contentEquals(other.sedentaryAlarmStartTime1)) {
                return false
            }
            if (!sedentaryAlarmEndTime1.contentEquals(other.sedentaryAlarmEndTime1)) {
                return false
            }
            if (!sedentaryAlarmStartTime2.contentEquals(other.sedentaryAlarmStartTime2)) {
                return false
            }
            if (!sedentaryAlarmEndTime2.contentEquals(other.sedentaryAlarmEndTime2)) {
                return false
            }
            if (sedentaryAlarmIntervalTime != other.sedentaryAlarmIntervalTime) {
                return false
            }
            if (sedentaryRepeat != other.sedentaryRepeat) {
                return false
            }
            // sedentarySwitch is the only Boolean property and is compared directly, unlike the
            // Int switch fields.
            if (sedentarySwitch != other.sedentarySwitch) {
                return false
            }
            if (spo2Switch != other.spo2Switch) {
                return false
            }
            if (spo2IntervalTime != other.spo2IntervalTime) {
                return false
            }
            if (heartMonitoringMode != other.heartMonitoringMode) {
                return false
            }
            if (heartMonitoringIntervalTime != other.heartMonitoringIntervalTime) {
                return false
            }
            if (tempSwitch != other.tempSwitch) {
                return false
            }
            if (tempMonitoringIntervalTime != other.tempMonitoringIntervalTime) {
                return false
            }
            // The socialSwitchs comparison is returned directly as the last check; two default
            // arrays of sixteen zeros are equal.
            return socialSwitchs.contentEquals(other.socialSwitchs)
        }

        // Folds every property into one Int with the usual multiply-by-31 scheme, using content
        // hashes for the arrays so it agrees with equals. Int multiplication wraps silently on
        // overflow, which is expected here.
        override fun hashCode(): Int {
            // Worked example with defaults: start at isConnected = 0, then 31 * 0 + 1 gives 1,
            // then 31 * 1 + 1 gives 32 after twAlarmSwitch.
            var result = isConnected
            result = 31 * result + heartRateAlarmSwitch
            result = 31 * result + twAlarmSwitch
            result = 31 * result + sedentaryAlarmSwitch
            result = 31 * result + antiLostAlarmSwitch
            result = 31 * result + sendMsgToDevice
            result = 31 * result + raiseWristBrightenScreen
            result = 31 * result + accidentMonitoring
            result = 31 * result + scheduleSwitch
            result = 31 * result + screenOnTimeout
            result = 31 * result + language
            result = 31 * result + workingMode
            result = 31 * result + heartRateAlarmHigh
            result = 31 * result + heartRateAlarmLow
            result = 31 * result + tempAlarmHigh
            // contentHashCode depends on the elements and their order, so [8, 0] and [0, 8]
            // usually hash differently while still being unequal.
            result = 31 * result + sedentaryAlarmStartTime1.contentHashCode()
            result = 31 * result + sedentaryAlarmEndTime1.contentHashCode()
            result = 31 * result + sedentaryAlarmStartTime2.contentHashCode()
            result = 31 * result + sedentaryAlarmEndTime2.contentHashCode()
            result = 31 * result + sedentaryAlarmIntervalTime
            result = 31 * result + sedentaryRepeat
            // The Boolean maps to 1 or 0. Any fixed mapping works, as long as equal values always
            // produce the same number.
            result = 31 * result + (if (sedentarySwitch) 1 else 0)
            result = 31 * result + spo2Switch
            result = 31 * result + spo2IntervalTime
            result = 31 * result + heartMonitoringMode
            result = 31 * result + heartMonitoringIntervalTime
            result = 31 * result + tempSwitch
            result = 31 * result + tempMonitoringIntervalTime
            // If a field is added to the constructor, it must be added both to equals and to
            // hashCode here, or equal objects may hash differently or unequal ones compare equal.
            result = 31 * result + socialSwitchs.contentHashCode()
            return result
        }


}
