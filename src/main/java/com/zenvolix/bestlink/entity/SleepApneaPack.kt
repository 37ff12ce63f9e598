/*
 * Groups a user's sleep apnea readings for one date.
 */
package com.zenvolix.bestlink.entity

data class SleepApneaPack(
    val uid: String,
    val date: String,
    val valueList: MutableList<SleepApnea>?
)
