/*
 * Pairs a uid and a date with a day summary that may be null.
 */
package com.zenvolix.bestlink.entity

data class VO2MaxDayPack(val uid: String, val date: String, val summary: VO2MaxDayItem?)
