/*
 * Immutable record of one fence: audit fields, ids, a name and location text, coordinates, and
 * integer range and remind settings.
 */
package com.zenvolix.bestlink.entity

data class FSeriesFenceDetail(
    val createTime: String,
    val updateTime: String,
    val createUserId: String,
    val updateUserId: String,
    val duid: String,
    val mainUserId: String,
    val familyUserId: String,
    val name: String,
    val location: String,
    val lon: Double,
    val lat: Double,
    val regionRange: Int,
    val remindModel: Int
)
