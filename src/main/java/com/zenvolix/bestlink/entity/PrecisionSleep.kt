/*
 * Holds one night's precision sleep record and fills it from a device SleepPrecisionData through
 * the extension fromOriginalPrecisionData. That function copies scores and counts, multiplies most
 * duration fields by 60, and turns the sleepDown and sleepUp date parts into epoch milliseconds
 * with a caller-supplied Calendar. It also parses the insomnia start and stop strings with a
 * caller-supplied SimpleDateFormat. Fields inherited from BasicSleep, such as allSleepTime,
 * sleepDown and uid, are written alongside the ones declared here.
 */
package com.zenvolix.bestlink.entity

import com.jstudio.jkit.JsonKit
import com.evmero.protocol.model.datas.SleepPrecisionData
import java.text.SimpleDateFormat
import java.util.Calendar

class PrecisionSleep : BasicSleep() {
    var sleepTag = 0
    var wakeupScore = 0
    var deepScore = 0
    var sleepEfficiencyScore = 0
    var fallAsleepScore = 0
    var sleepTimeScore = 0
    var exitSleepMode = 0
    var sleepMode = 0
    var remSleepTime = 0
    var firstDeepDuration = 0
    var wakeupDuration = 0
    var wakeupDeepAvg = 0
    var onePointDuration = 0
    var sleepType = 0
    var insomniaTag = 0
    var insomniaScore = 0
    var insomniaTimes = 0
    var insomniaLength = 0 //失眠总时长
    var insomniaDetail: String? = null //失眠详情
    var startInsomniaTime = 0L
    var stopInsomniaTime = 0L
    var insomniaDuration = 0
    var sleepSource: String? = null
    var last = 0
    var next = 0

    companion object {
        /**
         * Mutates the receiver in place and returns nothing. The Calendar is overwritten and is
         * left holding the sleepUp time, and SimpleDateFormat is not thread-safe, so neither
         * should be shared across concurrent calls.
         */
        fun PrecisionSleep.fromOriginalPrecisionData(
            uid: String,
            cal: Calendar,
            sdf: SimpleDateFormat,
            data: SleepPrecisionData
        ) {
            // Multiplying by 60 scales the source value, so 420 becomes 25200. The same factor
            // applies to the other duration fields below, but not to insomniaLength.
            allSleepTime = data.allSleepTime * 60
            deepSleepTime = data.deepSleepTime * 60
            lowSleepTime = data.lowSleepTime * 60
            caliFlag = data.cali_flag
            sleepDate = data.date
            sleepLine = data.sleepLine
            sleepQuality = data.sleepQulity
            wakeCount = data.wakeCount
            // The six-field Calendar.set leaves milliseconds untouched, so they are zeroed first
            // to keep whole-second timestamps. Months are 1-based in the data and 0-based in
            // Calendar, hence month - 1: 3 becomes Calendar month 2 (March).
            cal.set(Calendar.MILLISECOND, 0)
            cal.set(
                data.sleepDown.year, data.sleepDown.month - 1, data.sleepDown.day,
                data.sleepDown.hour, data.sleepDown.minute, data.sleepDown.second
            )
            sleepDown = cal.getTimeInMillis()
            cal.set(Calendar.MILLISECOND, 0)
            cal.set(
                data.sleepUp.year, data.sleepUp.month - 1, data.sleepUp.day,
                data.sleepUp.hour, data.sleepUp.minute, data.sleepUp.second
            )
            sleepUp = cal.getTimeInMillis()
            sleepTag = data.getSleepTag()
            deepScore = data.getDeepScore()
            sleepEfficiencyScore = data.getSleepEfficiencyScore()
            fallAsleepScore = data.getFallAsleepScore()
            sleepTimeScore = data.getSleepTimeScore()
            exitSleepMode = data.getExitSleepMode()
            sleepMode = data.getDeepAndLightMode()
            remSleepTime = data.getOtherDuration() * 60
            firstDeepDuration = data.getFirstDeepDuration() * 60
            wakeupDuration = data.getGetUpDuration() * 60
            wakeupDeepAvg = data.getGetUpToDeepAve()
            onePointDuration = data.getOnePointDuration() * 60
            insomniaTag = data.getInsomniaTag()
            insomniaScore = data.getInsomniaScore()
            insomniaTimes = data.getInsomniaTimes()
            insomniaLength = data.getInsomniaLength()
            insomniaDuration = data.getInsomniaDuration() * 60
            sleepSource = data.getSleepSourceStr()
            sleepType = data.getAccurateType()
            last = data.getLaster()
            next = data.getNext()
            this.uid = uid
            wakeupScore = data.getGetUpScore()
            // Records built here always get measureMode 0.
            measureMode = 0
            // Any parse failure is printed and swallowed. Fields set before the failing step keep
            // their new values, and later ones keep their prior values.
            try {
                // recordTime takes sleepDown only when the source date is non-null; otherwise it
                // is left unchanged.
                if (data.date != null) recordTime = sleepDown
                if (data.startInsomniaTime != null) {
                    startInsomniaTime = sdf.parse(data.startInsomniaTime).getTime()
                }
                if (data.stopInsomniaTime != null) {
                    stopInsomniaTime = sdf.parse(data.stopInsomniaTime).getTime()
                }
                // A null or empty list leaves insomniaDetail unchanged; otherwise the list is
                // stored as JSON text.
                if (data.insomniaBeanList?.isNotEmpty() == true) {
                    insomniaDetail = JsonKit.parseToJson(data.insomniaBeanList)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
