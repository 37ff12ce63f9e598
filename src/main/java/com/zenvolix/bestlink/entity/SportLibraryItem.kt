package com.zenvolix.bestlink.entity

/**
 * A sport of the library: intensity VERY_LOW_GRADE .. VERY_HIGH_GRADE, sportTime in minutes.
 */
data class SportLibraryItem(
    val pid: Long = 0,
    val duid: String = "",
    val sportName: String? = null,
    val picture: String? = null,
    val sportIntensity: String? = null,
    val sportTime: Int = 0
)
