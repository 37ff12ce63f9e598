/*
 * Stores one sleep summary and fills it from a SleepData record, scaling the durations and turning
 * the bedtime and wake-up parts into epoch milliseconds.
 */
package com.zenvolix.bestlink.entity

import com.evmero.protocol.model.datas.SleepData
import java.text.SimpleDateFormat
import java.util.Calendar

open class BasicSleep {
    var allSleepTime = 0
    var caliFlag = 0
    var sleepDate: String? = null
    var deepSleepTime = 0
    var lowSleepTime = 0
    var sleepLine: String? = null
    var sleepQuality = 0
    var wakeCount = 0
    var sleepDown: Long = 0
    var sleepUp: Long = 0
    var recordTime: Long = 0
    var uid: String? = null
    var measureMode = 0

    companion object {
        /**
         * Declared inside the companion, so callers need it in scope; it overwrites the fields of
         * the caller's Calendar.
         */
        fun BasicSleep.fromOriginalBasicData(uid: String, cal:Calendar, sdf:SimpleDateFormat,data: SleepData) {
            // Each duration is multiplied by 60, so 420 becomes 25200.
            this.allSleepTime = data.allSleepTime * 60
            this.deepSleepTime = data.deepSleepTime * 60
            this.lowSleepTime = data.lowSleepTime * 60
            this.caliFlag = data.cali_flag
            this.sleepDate = data.date
            this.sleepLine = data.sleepLine
            this.sleepQuality = data.sleepQulity
            this.wakeCount = data.wakeCount

            // Calendar.set leaves milliseconds untouched, so they are cleared first and each stamp
            // falls on a whole second.
            cal.set(Calendar.MILLISECOND, 0)
            // Calendar months start at 0, hence month - 1: month 3 sets Calendar.MARCH.
            cal.set(data.sleepDown.year, data.sleepDown.month - 1,
                data.sleepDown.day,
                data.sleepDown.hour,
                data.sleepDown.minute,
                data.sleepDown.second)
            this.sleepDown = cal.timeInMillis
            cal.set(Calendar.MILLISECOND, 0)
            cal.set(data.sleepUp.year,
                data.sleepUp.month - 1,
                data.sleepUp.day,
                data.sleepUp.hour,
                data.sleepUp.minute,
                data.sleepUp.second)
            this.sleepUp = cal.timeInMillis
            // The record time is the bedtime stamp.
            this.recordTime = sleepDown
        }
    }
}
