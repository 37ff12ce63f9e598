package com.zenvolix.bestlink.entity

/**
 * The K-series watch reports the same settings record as the F series.
 */
typealias KSeriesDeviceSettings = FSeriesDeviceSettings
