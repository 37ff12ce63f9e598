package com.zenvolix.bestlink.entity

/** A point of the SpO2 charts (%). */
typealias Spo2h = MeasureValue
