package com.zenvolix.bestlink.entity

/**
 * One point of a measurement chart. A single reading has value1 (and value2: diastolic for blood
 * pressure, heart rate beside SpO2); a point that sums up a time slot, day or month has the
 * average, minimum and maximum of value1.
 */
data class MeasureValue(
    val recordTime: Long = 0,
    val value1: Double = 0.0,
    val value2: Double = 0.0,
    val avgValue: Double = 0.0,
    val minValue: Double = 0.0,
    val maxValue: Double = 0.0
)
