package com.zenvolix.bestlink.entity

/** A date ("yyyy-MM-dd") that has measurements. */
data class CalendarScheme(val recordDate: String = "")
