package com.zenvolix.bestlink.entity

/**
 * Blood sugar of a week, month or year: extremes, how many readings were low, normal and high,
 * and the verdict text.
 */
data class BloodSugarStatistics(
    val minGhb: Double? = null,
    val maxGhb: Double? = null,
    val lowNum: Int = 0,
    val normalNum: Int = 0,
    val highNum: Int = 0,
    val result: String? = null
)
