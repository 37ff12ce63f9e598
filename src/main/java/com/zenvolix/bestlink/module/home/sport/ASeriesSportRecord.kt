package com.zenvolix.bestlink.module.home.sport

import com.zenvolix.bestlink.entity.SportPathData

/**
 * The summary record TrainingActivity uploads (/sport/data/batch/upload/single) for an A-series
 * training: the watch reports live samples only, so the session is summed up here.
 */
data class ASeriesSportRecord(
    val analysis: String, val aspSportType: Int, val energy: Int, val extendFlag: Int, val gpsRunMinute: Int,
    val deviceId: String?, val deviceType: String?, val distance: Int, val distanceItemList: List<Any>?,
    val duration: Int, val endTime: Long, val heartRate: Int, val heartRateFlag: Int, val heartRateMax: Int,
    val operation: Int, val runDistance: Int, val heartRateMin: Int, val runDistanceAvg: Int, val runDistanceMax: Int,
    val runDistanceMin: Int, val runSplitted: Long, val runningTimeCount: Int, val startTime: Long, val speed: Double,
    val timestamp: Long, val totalSteps: Int, val uid: String, val createLbs: Int, val sportLocusList: List<SportPathData>?,
    val speedSec: List<Any>?, val HeartSecList: List<Any>?
)
