package com.zenvolix.bestlink.entity

/**
 * One real-time sport sample reported by an A-series watch during training.
 */
data class ASeriesSportData(val calorie: Int, val recordTime: Long, val heartRate: Int, val distance: Int, val step: Int)
