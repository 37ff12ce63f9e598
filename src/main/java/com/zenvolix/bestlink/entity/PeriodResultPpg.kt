/*
 * Pairs whole-period hr, result and sqi values with a list of PeriodValueItem entries.
 */
package com.zenvolix.bestlink.entity

data class PeriodResultPpg(
    val hr: Int,
    val periodResult: Int,
    val periodSqi: Int,
    val periodValue: List<PeriodValueItem>
)
