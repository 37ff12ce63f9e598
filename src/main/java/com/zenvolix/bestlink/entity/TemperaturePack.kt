package com.zenvolix.bestlink.entity

/** A period of temperatures. */
data class TemperaturePack(val valueList: MutableList<Temperature>? = null, val summary: TemperatureStatistics? = null)
