package com.zenvolix.bestlink.entity

/**
 * ECG record counts: in total and per HeartGradeEnum name.
 */
data class HeartEcgStatistic(val totalCount: Int = 0, val resultMap: Map<String, Int>? = null)
