package com.zenvolix.bestlink.entity

/** A period of SpO2 readings. */
data class Spo2hPack(val valueList: MutableList<Spo2h>? = null, val summary: Spo2hStatistics? = null)
