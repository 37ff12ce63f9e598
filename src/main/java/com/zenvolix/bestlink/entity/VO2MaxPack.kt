/*
 * Pairs a uid and a date with their list of VO2MaxItem records.
 */
package com.zenvolix.bestlink.entity

data class VO2MaxPack(
    val uid: String,
    val date: String,
    val valueList: List<VO2MaxItem>
)
