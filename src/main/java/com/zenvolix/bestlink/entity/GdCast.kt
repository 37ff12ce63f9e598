package com.zenvolix.bestlink.entity

/**
 * One day's forecast: date in ms, temperatures (℃) as text, weather descriptions and wind power.
 */
data class GdCast(
    val date: Long = 0,
    val daytemp: String = "",
    val nighttemp: String = "",
    val dayweather: String = "",
    val nightweather: String = "",
    val daypower: String = ""
)
