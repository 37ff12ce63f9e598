package com.zenvolix.bestlink.entity

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.tools.forString
import com.jstudio.jkit.round

/**
 * The summary of a period's readings (value1, and value2 where a reading has two), with how many
 * were above and below the normal range. Each category lists it as its own statistics rows.
 */
abstract class MeasureStatistics {
    val avgValue = 0.0
    val minValue = 0.0
    val maxValue = 0.0
    val avgValue2 = 0.0
    val minValue2 = 0.0
    val maxValue2 = 0.0
    val highNum = 0
    val lowNum = 0

    abstract fun toListStructure(): MutableList<HeartRateStatisticsVo>

    protected fun row(title: Int, value: String, unit: Int) = HeartRateStatisticsVo(forString(title), value, forString(unit))
}

/** Average, highest, times high, times low, lowest (bpm). */
class HeartRateStatistics : MeasureStatistics() {
    override fun toListStructure() = mutableListOf(
        row(R.string.average, "${avgValue.toInt()}", R.string.beats_per_min),
        row(R.string.highest, "${maxValue.toInt()}", R.string.beats_per_min),
        row(R.string.high_hr, "$highNum", R.string.times),
        row(R.string.low_hr, "$lowNum", R.string.times),
        row(R.string.lowest, "${minValue.toInt()}", R.string.beats_per_min)
    )
}

/** Average and lowest (%). */
class Spo2hStatistics : MeasureStatistics() {
    override fun toListStructure() = mutableListOf(
        row(R.string.average, avgValue.round(), R.string.percent),
        row(R.string.lowest, minValue.round(), R.string.percent)
    )
}

/** Average, highest and lowest (℃). */
class TemperatureStatistics : MeasureStatistics() {
    override fun toListStructure() = mutableListOf(
        row(R.string.average, avgValue.round(1), R.string.celsius),
        row(R.string.highest, maxValue.round(1), R.string.celsius),
        row(R.string.lowest, minValue.round(1), R.string.celsius)
    )
}

/** Average, highest and lowest as systolic/diastolic (mmHg). */
class BloodPressureStatistics : MeasureStatistics() {
    override fun toListStructure() = mutableListOf(
        row(R.string.average, "${avgValue.toInt()}/${avgValue2.toInt()}", R.string.mmhg),
        row(R.string.highest, "${maxValue.toInt()}/${maxValue2.toInt()}", R.string.mmhg),
        row(R.string.lowest, "${minValue.toInt()}/${minValue2.toInt()}", R.string.mmhg)
    )
}
