package com.zenvolix.bestlink.entity

/**
 * The alert settings together with the watch settings of the F or K series; the other series'
 * settings stay null.
 */
data class AlertAndDeviceConfig(
    val alertConfig: AlertConfig,
    val fSeriesDeviceSettings: FSeriesDeviceSettings? = null,
    val kSeriesDeviceSettings: KSeriesDeviceSettings? = null
)
