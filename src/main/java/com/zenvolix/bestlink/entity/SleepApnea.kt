/*
 * One sleep apnea reading: a record time and its value.
 */
package com.zenvolix.bestlink.entity

data class SleepApnea(
    val recordTime: Long,
    val value1: Double
)
