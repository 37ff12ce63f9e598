package com.zenvolix.bestlink.entity

/** A diet or sport plan; isUse 1 while the user follows it, useNum people follow it. */
data class HealthPlan(
    val pid: Long = 0,
    val duid: String = "",
    val type: Int = 0,
    val title: String? = null,
    val subTitle: String? = null,
    val pictureUrl: String? = null,
    val schemeUrl: String = "",
    val isUse: Int = 0,
    val useNum: Int = 0
)
