package com.zenvolix.bestlink.entity

/** A point of a sport's track. */
data class SportPathData(val lat: Double = 0.0, val lon: Double = 0.0)
