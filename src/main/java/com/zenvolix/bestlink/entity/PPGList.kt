package com.zenvolix.bestlink.entity

/**
 * One PPG assessment; odsGroup identifies its detail, gradeCode is a HeartGradeEnum code.
 */
data class PPGList(
    val odsGroup: String? = null,
    val gradeCode: Int = 0,
    val avgHeart: Double = 0.0,
    val assessTime: Long = 0
)
