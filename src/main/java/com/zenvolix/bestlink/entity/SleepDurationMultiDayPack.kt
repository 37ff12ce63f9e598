package com.zenvolix.bestlink.entity

/** The sleep of each day (or month) of a week, month or year. */
data class SleepDurationMultiDayPack(val valueList: MutableList<SleepDurationStatistics>? = null)
