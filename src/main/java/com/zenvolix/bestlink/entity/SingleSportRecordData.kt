/*
 * Holds one workout record and converts a device's raw sport header plus per-minute items into it.
 * fromOriginalData turns the header's start and stop date fields into epoch milliseconds and drops
 * sessions under a minute. It then builds one SportMinute per item on a fixed 60-second grid while
 * tracking max and min heart rate, and scales the header totals into the record's integer fields.
 * getNameByType and getIconByType map the same activityType codes to a localized label and an icon
 * resource, and fromOriginalData stores that label as activityName.
 */
package com.zenvolix.bestlink.entity

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.tools.forString
import com.jstudio.jkit.TimeKit
import com.evmero.protocol.model.datas.SportModelOriginHeadData
import com.evmero.protocol.model.datas.SportModelOriginItemData
import java.util.Calendar

/**
 * Mutable record of one workout; the three trailing fields have defaults, so fromOriginalData
 * leaves oxygen uptake at 0.0, oxygen consumption null and isWriteQuestion false.
 */
data class SingleSportRecordData(
    var activityName: String?,
    var activityType: Int,
    var calorie: Int,
    var climbHeight: Int,
    //数据校验码
    var crc: Int,
    var deviceTypeDuid: String?,
    var deviceModel: String?,
    var distance: Int,
    var duid: String?,
    var duration: Int,
    var endTime: Long,
    var heartRate: Int,
    var intensity: Int,
    var maxHeartRate: Int,
    var measureMode: Int,
    var metValue: Int,
    var minHeartRate: Int,
    var oxTime: Int,
    // 暂停次数
    var pauseCount: Int,
    // 暂停时间
    var pauseTime: Int,
    var pid: Long,
    var  recordCount: Int,
    var recordTime  : Long,
    var speed       : Double,
    var startTime   : Long,
    var step        : Int,
    var uid         : String,
    var walkRate    : Int,
    // 运动轨迹
    var sportLocusList : List<SportPathData>?,
    var sportMinutes: List<SportMinute>?,
    var sportResult : SportResult?,
    // 运动后摄氧量
    val oxygenUptake: Double = 0.0,
    // 本次运动 eoc  Excess Oxygen Consumption 过量氧耗提升
    val oxygenConsumption: OxygenConsumption? = null,
    val isWriteQuestion: Boolean = false
) {

    /**
     * Codes 1 and 3 share the running icon, 2 and 4 the walking icon, and 7 and 8 the riding icon;
     * any code outside 1 to 16 gets the default icon.
     */
    fun getIconByType(): Int = when (activityType) {
            1  -> R.mipmap.ic_sports_run
            2  -> R.mipmap.ic_sports_walk
            3  -> R.mipmap.ic_sports_run
            4  -> R.mipmap.ic_sports_walk
            5  -> R.mipmap.ic_sports_hiking
            6  -> R.mipmap.ic_sports_stepper
            7  -> R.mipmap.ic_sports_ride
            8  -> R.mipmap.ic_sports_ride
            9  -> R.mipmap.ic_sports_elliptical
            10 -> R.mipmap.ic_sports_rowing
            11 -> R.mipmap.ic_sports_swim
            12 -> R.mipmap.ic_sports_basketball
            13 -> R.mipmap.ic_sports_cricket
            14 -> R.mipmap.ic_sports_yoga
            15 -> R.mipmap.ic_sports_strength
            16 -> R.mipmap.ic_sports_free_workout
            else -> R.mipmap.ic_sports_default
        }

    companion object {

        /**
         * Resolves the label through forString; code 16 has no branch of its own, so it and any
         * unknown code fall to the free-workout label.
         */
        fun getNameByType(activityType: Int): String {
            return when (activityType) {
                1  -> R.string.running_outdoor.forString()
                2  -> R.string.walking_outdoor.forString()
                3  -> R.string.running_indoor.forString()
                4  -> R.string.walking_indoor.forString()
                5  -> R.string.hiking.forString()
                6  -> R.string.step_training.forString()
                7  -> R.string.riding_outdoor.forString()
                8  -> R.string.riding_indoor.forString()
                9  -> R.string.elliptical.forString()
                10 -> R.string.rowing.forString()
                11 -> R.string.swimming.forString()
                12 -> R.string.basketball.forString()
                13 -> R.string.cricket.forString()
                14 -> R.string.yoga.forString()
                15 -> R.string.strength_training.forString()
                else -> R.string.free_workout.forString()
            }
        }

        /**
         * Returns null for sessions shorter than one minute; otherwise the record carries the
         * given uid and deviceTypeDuid, with duid, deviceModel, locus list and result left null.
         */
        fun fromOriginalData(uId: String, data: SportModelOriginHeadData, minutes: List<SportModelOriginItemData>, deviceTypeDuid: String?): SingleSportRecordData? {
            val calendar = Calendar.getInstance()
            // Calendar months are zero-based, so the device month is shifted down by one; the same
            // Calendar is reused for the stop time, which is safe because the start millis are
            // read first.
            TimeKit.setDate(calendar, data.startTime.year, data.startTime.month - 1, data.startTime.day)
            TimeKit.setTime(calendar, data.startTime.hour, data.startTime.minute, data.startTime.second, 0)
            val startTime = calendar.timeInMillis
            TimeKit.setDate(calendar, data.stopTime.year, data.stopTime.month - 1, data.stopTime.day)
            TimeKit.setTime(calendar, data.stopTime.hour, data.stopTime.minute, data.stopTime.second, 0)
            val stopTime = calendar.timeInMillis
            // The threshold is 60,000 ms: a start of 10:00:00 and a stop of 10:00:59 give 59,000,
            // and the session is dropped.
            if (stopTime - startTime < 1000 * 60) return null

            var max:Int = 0
            // 最小心率为 0 表示尚未记录
            var min:Int = 0
            val list: MutableList<SportMinute> = minutes.mapIndexed { index, item ->
                max = max.coerceAtLeast(item.rate)
                // A zero min means no rate has been seen yet, so the current item seeds it; rates
                // 80, 70, 90 give min 70 and max 90.
                min = (item.rate).coerceAtMost(min.takeIf { it != 0 } ?: item.rate)
                // Each item is taken as one minute in list order, so index 2 spans
                // startTime+120,000 to startTime+180,000 ms, and its rate is passed three times.
                SportMinute(
                    item.kcal,
                    item.distance,
                    60,
                    startTime + index * 60 * 1_000,
                    startTime + (index + 1) * 60 * 1_000,
                    item.rate,
                    item.rate,
                    item.rate,
                    item.minute,
                    0,
                    0,
                    0,
                    startTime + index * 60 * 1_000,
                    0.0,
                    data.recordCount,
                    item.stepCount
                )
            }.toMutableList()

            // kcals and distance are scaled by 1000 and truncated, so 1.2345 becomes 1234; speed
            // is 1000 divided by peisu, so 400 gives 2.5, and a zero peisu yields 0.0 instead of
            // dividing by zero.
            return SingleSportRecordData(
                activityName    = getNameByType(data.sportType),
                activityType    = data.sportType,
                calorie         = (data.kcals * 1000.0).toInt(),
                climbHeight     = 0,
                crc             = data.crc,
                deviceTypeDuid  = deviceTypeDuid,
                deviceModel     = null,
                distance        = (1000.0 * data.distance).toInt(),
                duid            = null,
                duration        = data.sportTime,
                endTime         = stopTime,
                heartRate       = data.averRate,
                intensity       = 0,
                maxHeartRate    = max,
                measureMode     = 11,
                metValue        = 0,
                minHeartRate    = min,
                oxTime          = data.oxsporttimes,
                pauseCount      = data.pauseCount,
                pauseTime       = data.pauseTime,
                pid             = 0,
                recordCount     = data.recordCount,
                recordTime      = startTime,
                speed           = if (data.peisu == 0) 0.0 else (1000.0 / data.peisu),
                startTime       = startTime,
                step            = data.stepCount,
                uid             = uId,
                walkRate        = 0,
                sportLocusList  = null,
                sportMinutes    = list,
                sportResult     = null
            )
        }

    }
}
