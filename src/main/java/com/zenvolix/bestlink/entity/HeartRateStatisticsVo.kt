package com.zenvolix.bestlink.entity

/**
 * A statistics row: value is the number as text ("" while unknown).
 */
data class HeartRateStatisticsVo(val title: String = "", var value: String = "", val unit: String = "")
