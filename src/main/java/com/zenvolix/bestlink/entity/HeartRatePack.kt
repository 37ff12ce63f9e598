package com.zenvolix.bestlink.entity

/** A period of heart rates (bpm). */
data class HeartRatePack(val valueList: MutableList<MeasureValue>? = null, val summary: HeartRateStatistics? = null)
