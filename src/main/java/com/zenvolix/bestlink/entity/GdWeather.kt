package com.zenvolix.bestlink.entity

/** The weather at the user's place: the current description and the forecasts. */
data class GdWeather(val nowWea: String = "", val forecasts: List<GdForecasts> = emptyList())
