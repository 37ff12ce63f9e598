// Stand-in for the G-series watch SDK (com.evmero.protocol): the weather forecast the app sends to the watch (kept by app.standin.GWatch).
package com.evmero.protocol.model.datas.weather

import com.evmero.protocol.model.datas.TimeData

class WeatherData(
    val crc: Int, val cityName: String?, val source: Int, val time: TimeData, val weatherEvery3HourList: List<WeatherEvery3Hour>,
    val weatherEveryDayList: List<WeatherEveryDay>
)

class WeatherEvery3Hour(
    val time: TimeData, val temperatureF: Int, val temperatureC: Int, val uv: Int, val weatherState: Int, val windLevel: String?,
    val canSee: Double
)

class WeatherEveryDay(
    val time: TimeData, val temperatureMaxF: Int, val temperatureMinF: Int, val temperatureMaxC: Int, val temperatureMinC: Int,
    val uv: Int, val weatherStateDay: Int, val weatherStateNight: Int, val windLevel: String?, val canSee: Double
)
