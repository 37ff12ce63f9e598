package com.zenvolix.bestlink.entity

/**
 * A blood sugar reading (ghb, mmol/L). timePeriod 1 fasting, 2 after a meal, 3 before a meal,
 * 4 random; gradeCode BS_LOW, BS_NORMAL or BS_HIGH.
 */
data class BloodSugar(
    val ghb: Double = 0.0,
    val gradeCode: String? = null,
    val recordTime: Long = 0,
    val measureMode: Int = 0,
    val timePeriod: Int = 4
)
