/*
 * Holds one area record with names, coordinates, depth and postal codes.
 */
package com.zenvolix.bestlink.entity

data class Area(
    val cityCode: String?,
    val cityName: String?,
    val depth: Int,
    val id: Long,
    val lat: Double,
    val lon: Double,
    val mergerName: String?,
    val parentId: Long,
    val pinyin: String?,
    val shortName: String?,
    val zipCode: String?
){
    /**
     * Shows as cityName, or an empty string when it is null.
     */
    override fun toString(): String = cityName ?: ""
}
