package com.zenvolix.bestlink.entity

/**
 * Body values and daily goals; targetFlag 1 once the goals were set.
 */
data class UserBasicInfo(
    val weight: Double = 0.0,
    val height: Double = 0.0,
    val m62: Double = 0.0,
    val stepTarget: Int = 0,
    val sleepTarget: Int = 0,
    val calorieTarget: Int = 0,
    val distanceTarget: Int = 0,
    val targetFlag: Int = 0
)
