package com.zenvolix.bestlink.entity

class HeartEcgRecordWrapper {
    /**
     * One row of the ECG list: ecgResult is a HeartGradeEnum gradeCode (null before analysis),
     * isUnlock 1 once its analysis was unlocked.
     */
    data class HeartEcgRecord(
        val duid: String? = null,
        val isUnlock: Int = 0,
        val ecgResult: Int? = null,
        val recordTime: Long = 0
    )
}
