package com.zenvolix.bestlink.entity

/** The newest result of a questionnaire (e.g. the C2HEST score) and what it was based on. */
data class QuestionnaireResult(val score: Double = 0.0, val createTime: String? = null, val evaluationBasis: String? = null)
