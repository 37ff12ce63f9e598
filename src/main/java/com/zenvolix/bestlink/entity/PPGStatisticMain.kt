/*
 * Same six counts as PPGStatistic, except the irregular field is spelled Irregular.
 */
package com.zenvolix.bestlink.entity

data class PPGStatisticMain(
    val af: Int,
    val highRate: Int,
    val Irregular: Int,
    val lowRate: Int,
    val normal: Int,
    val prematureBeats: Int
)
