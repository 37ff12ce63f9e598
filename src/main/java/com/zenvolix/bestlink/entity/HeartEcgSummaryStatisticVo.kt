package com.zenvolix.bestlink.entity

/**
 * A row of the ECG overview; key is the HeartGradeEnum name it filters by ("" for all).
 */
data class HeartEcgSummaryStatisticVo(val title: String, val key: String, val value: Int)
