/*
 * One element of PeriodResultPpg's list: an integer result and sqi plus a Double value.
 */
package com.zenvolix.bestlink.entity

data class PeriodValueItem(
    val result: Int,
    val sqi: Int,
    val value: Double
)
