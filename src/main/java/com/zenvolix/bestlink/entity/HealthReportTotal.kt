/*
 * Wraps the monthly health reports; an empty list when none are given.
 */
package com.zenvolix.bestlink.entity

data class HealthReportTotal(val monthListVos: List<HealthMonthlyReport> = emptyList())
