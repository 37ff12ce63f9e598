package com.zenvolix.bestlink.entity

/**
 * A row of the exercise statistics; value2 is an extra line (the goal, or the distance in
 * playground rounds). showProgress and progress carry the daily goal's completion in percent.
 */
data class SportDataStatisticVo(
    val title: String,
    val value: String,
    val unit: String,
    val value2: String? = null,
    val showProgress: Boolean = false,
    val progress: Int = 0
)
