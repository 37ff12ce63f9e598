package com.zenvolix.bestlink.entity

/** A city's forecast, one cast per day starting today. */
data class GdForecasts(val city: String = "", val casts: List<GdCast> = emptyList())
