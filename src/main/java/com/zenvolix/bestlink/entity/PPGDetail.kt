package com.zenvolix.bestlink.entity

/**
 * A PPG assessment with its wave samples.
 */
data class PPGDetail(val avgHeart: Double = 0.0, val gradeCode: Int = 0, val ppg1Array: List<Int>? = null)
