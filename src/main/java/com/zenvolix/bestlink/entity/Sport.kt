package com.zenvolix.bestlink.entity

/** Exercise of a day or month: steps, metres and seconds. */
data class Sport(val recordTime: Long = 0, val step: Double = 0.0, val distance: Double = 0.0, val duration: Double = 0.0)
