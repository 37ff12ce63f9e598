package com.zenvolix.bestlink.entity

/**
 * An uploaded medical report ("pictures" comma-separated) and the doctors' readings of it;
 * isInterpret 0 while it waits for them.
 */
data class SurveyReport(
    val duid: String? = null,
    val uploadTime: String? = null,
    val isInterpret: Int = 0,
    val remarks: String? = null,
    val pictures: String? = null,
    val explainList: List<SurveyReportItem> = emptyList()
)
