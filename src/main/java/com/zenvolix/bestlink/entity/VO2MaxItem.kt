/*
 * One VO2 max record with start and end times. Only recordTime is a var, so it can be changed
 * after construction.
 */
package com.zenvolix.bestlink.entity

data class VO2MaxItem(
    var recordTime: Long,
    val recordDate: String,
    val startTime: Long,
    val endTime: Long,
    val heartRate: Int,
    val vo2Max: Double,
    val status: Int
)
