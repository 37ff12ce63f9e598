package com.zenvolix.bestlink.entity

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.tools.forString

/**
 * Sleep of a night, or of a day/month of nights, dated by recordTime. Times are in seconds;
 * isPrecision 1 when the watch measured REM sleep too.
 */
data class SleepDurationStatistics(
    val recordTime: Long = 0,
    val allSleepTime: Int = 0,
    val deepSleepTime: Int = 0,
    val lowSleepTime: Int = 0,
    val remSleepTime: Int = 0,
    val wakeCount: Int = 0,
    val isPrecision: Int = 0
) {
    /** Total, deep, light (and REM when precise) sleep as "Xh Ym", then the times awake. */
    fun toListStructure(): List<HeartRateStatisticsVo> = listOfNotNull(
        duration(R.string.sleep_duration, allSleepTime),
        duration(R.string.deep_sleep, deepSleepTime),
        duration(R.string.light_sleep, lowSleepTime),
        if (isPrecision == 1) duration(R.string.rem_sleep, remSleepTime) else null,
        HeartRateStatisticsVo(forString(R.string.wake_count), "$wakeCount", forString(R.string.times))
    )

    private fun duration(title: Int, seconds: Int) = HeartRateStatisticsVo(
        forString(title), "${seconds / 3600}${forString(R.string.hrs)}${seconds % 3600 / 60}${forString(R.string.mins)}", ""
    )
}
