package com.zenvolix.bestlink.entity

/** A doctor's reading of a report; sign is the doctor's signature as a Base64 image. */
data class SurveyReportItem(
    val reportTypeName: String? = null,
    val explainContent: String? = null,
    val createTime: String? = null,
    val pictures: String? = null,
    val sign: String? = null
)
