/*
 * Bundles a user's sleep records for one date with their statistics summary.
 */
package com.zenvolix.bestlink.entity

class SleepDurationDailyPack(
    val uid: String,
    val date: String,
    val valueList: MutableList<BasicSleep>?,
    val summary: SleepDurationStatistics?,
)
