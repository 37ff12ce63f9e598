package com.zenvolix.bestlink.entity

/**
 * An evaluation box; params.questionnaire is the questionnaire it opens.
 */
data class Evaluation(
    val bgImg: String? = null,
    val title: String? = null,
    val subTitle: String? = null,
    val params: JumpParams? = null
)
