package com.zenvolix.bestlink.entity

/**
 * A past risk assessment. healthStatus is NORMAL, LOW, MIDDLE or HIGH; riskSource 0-4 says how it
 * was graded; data is the JSON array of its RiskItem factors.
 */
data class HistoryRisk(
    val pid: Long = 0,
    val riskList: List<String>? = null,
    val riskInterpret: String? = null,
    val riskAssessmentTime: Long = 0,
    val riskSource: Int = 0,
    val healthStatus: String? = null,
    val data: String? = null
)
