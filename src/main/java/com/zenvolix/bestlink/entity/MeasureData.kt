package com.zenvolix.bestlink.entity

/**
 * One measurement for /measure/upload(Batch). The watch series name the same fields differently
 * (G: positional value1-3 and recordTime; A: measureTime, measureValueA-C, measureExtraData,
 * kidMember; S: startTime, value1-3, sleepSource; ECG screens: type, userId, uid), so each name is
 * accepted here and the record carries one shape: measureItemType, uid, recordTime, value1-3, and
 * measureContentJson for a record sent whole as JSON (a sleep night or an ECG). Null fields are
 * left out of the JSON.
 */
class MeasureData(
    type: String? = null,
    val measureType: Int = 0,
    measureContentJson: String? = null,
    userId: String? = null,
    recordTime: Long = 0,
    startTime: Long? = null,
    sleepSource: String? = null,
    value1: Double? = null,
    value2: Double? = null,
    value3: Double? = null,
    val ecgResult: Int? = null,
    measureTime: Long? = null,
    measureValueA: Double? = null,
    measureValueB: Double? = null,
    measureValueC: Double? = null,
    measureExtraData: String? = null,
    measureItemType: String? = null,
    kidMember: String? = null,
    uid: String? = null
) {
    val measureItemType = measureItemType ?: type
    val uid = uid ?: userId ?: kidMember
    val recordTime = if (recordTime > 0) recordTime else startTime ?: measureTime ?: 0L
    val value1 = value1 ?: measureValueA
    val value2 = value2 ?: measureValueB
    val value3 = value3 ?: measureValueC
    val measureContentJson = measureContentJson ?: measureExtraData ?: sleepSource
}
