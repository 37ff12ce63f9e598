/*
 * Immutable holder of six integer counts, compared and copied by value.
 */
package com.zenvolix.bestlink.entity

data class PPGStatistic(
    val af: Int,
    val highRate: Int,
    val irregular: Int,
    val lowRate: Int,
    val normal: Int,
    val prematureBeats: Int
)
