package com.zenvolix.bestlink.entity

/**
 * The last report of a 4G watch: battery, position (null when unknown), contacts and when it
 * reported.
 */
data class DeviceInfoData(
    val imei: String? = null,
    val electric: Int = 0,
    val lat: Double? = null,
    val lon: Double? = null,
    val phl: String? = null,
    val sos: String? = null,
    val updateTime: String? = null,
    val updateTimeInMillis: Long = 0
)
