/*
 * Four integer counts plus a Long assessTime, a String groupTime, and Double min, max and average
 * heart values.
 */
package com.zenvolix.bestlink.entity

data class PpgCountItem(
    val normal: Int,
    val highRate: Int,
    val lowRate: Int,
    val irregular: Int,
    val assessTime: Long,
    val groupTime: String,
    val minHr: Double,
    val maxHr: Double,
    val avgHeart: Double
)
