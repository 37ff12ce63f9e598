package com.zenvolix.bestlink.entity

/** A period of blood pressure readings: value1 systolic, value2 diastolic. */
data class BloodPressurePack(val valueList: MutableList<MeasureValue>? = null, val summary: BloodPressureStatistics? = null)
