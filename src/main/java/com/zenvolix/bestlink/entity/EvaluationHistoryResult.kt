package com.zenvolix.bestlink.entity

/** A questionnaire the member has answered, and when. */
data class EvaluationHistoryResult(
    val questionnairePid: Long = 0,
    val questionnaireName: String = "",
    val coverUrl: String? = null,
    val createTime: Long = 0
)
