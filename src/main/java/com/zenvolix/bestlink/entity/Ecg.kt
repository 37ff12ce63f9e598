package com.zenvolix.bestlink.entity

/**
 * An ECG recording: originSign is the JSON array of samples at frequency Hz over duration
 * seconds; ecgResult is a HeartGradeEnum gradeCode, null until analysed. avgHeartRate takes the
 * Float of an A-series measurement as well as the Double of a synced or fetched record.
 */
class Ecg {
    var duid: String? = null
    var startTime: Long = 0
    var frequency: Int = 0
    var duration: Int = 0
    var originSign: String? = null
    var avgHeartRate: Number = 0.0
    var avgHrv: Float = 0f
    var avgQt: Double = 0.0
    var ecgResult: Int? = null
}
