package com.zenvolix.bestlink.entity

/** A row of the temperature statistics. */
typealias TemperatureStatisticVo = HeartRateStatisticsVo
