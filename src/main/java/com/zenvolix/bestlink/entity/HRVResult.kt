package com.zenvolix.bestlink.entity

/**
 * One HRV measurement of a day (ms); avgHrv is null or 0 when nothing was measured.
 */
data class HRVResult(val avgHrv: Double? = null, val assessTime: Long = 0)
