package com.zenvolix.bestlink.entity

/**
 * Every field is var. Data-class equality compares all of them, including sleepLine.
 */
data class StandardSleep(
    var sleepDate: String,// 睡眠日期
    var sleepDown: Long,// 睡眠开始时间
    var sleepUp: Long,// 睡眠结束时间
    var allSleepTime: Int,// 睡眠总时长
    var lowSleepTime: Int,// 浅睡时长
    var deepSleepTime: Int,// 深睡时长
    var remSleepTime: Int,// REM时长
    var wakeupDuration: Int,// 清醒时长
    var recordTime: Long,// 记录时间
    var sleepLine: String,
)
