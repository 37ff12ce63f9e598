package com.zenvolix.bestlink.entity

/** A point of the temperature charts (℃). */
typealias Temperature = MeasureValue
