package com.zenvolix.bestlink.entity

/**
 * The model found for a scanned uuid (a MAC or an IMEI).
 */
data class DeviceModelInfo(val uuid: String? = null, val deviceAlias: String? = null, val deviceName: String? = null)
