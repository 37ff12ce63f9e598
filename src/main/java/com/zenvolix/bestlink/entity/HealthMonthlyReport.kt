package com.zenvolix.bestlink.entity

/** A monthly health report ("yyyy-MM"); isUnlock 1 once it may be read. */
data class HealthMonthlyReport(val date: String = "", val isUnlock: Int = 0)
