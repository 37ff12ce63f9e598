package com.zenvolix.bestlink.entity

/**
 * One minute of a sport record: calories, metres and steps of that minute, its span, and the heart
 * rate (average, highest, lowest) within it.
 */
data class SportMinute(
    val calorie: Double = 0.0,
    val distance: Double = 0.0,
    val duration: Int = 60,
    val startTime: Long = 0,
    val endTime: Long = 0,
    val heartRate: Int = 0,
    val maxHeartRate: Int = 0,
    val minHeartRate: Int = 0,
    val minute: Int = 0,
    val climbHeight: Int = 0,
    val pauseCount: Int = 0,
    val pauseTime: Int = 0,
    val recordTime: Long = 0,
    val speed: Double = 0.0,
    val recordCount: Int = 0,
    val step: Int = 0
)
