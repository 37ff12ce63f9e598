package com.zenvolix.bestlink.entity

/**
 * The average HRV (ms) of a day or month, dated by assessTime.
 */
data class HRVMultiDaysItem(val avgHrv: Double? = null, val assessTime: Long = 0)
