package com.zenvolix.bestlink.entity

/** A row of the SpO2 statistics; value is a number. */
typealias Spo2hStatisticsVo = HeartRateStatisticsVo
