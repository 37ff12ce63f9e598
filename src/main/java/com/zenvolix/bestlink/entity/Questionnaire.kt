package com.zenvolix.bestlink.entity

/** An evaluation questionnaire; lastDate is when it was last taken (0 never). */
data class Questionnaire(
    val pid: Long = 0,
    val title: String? = null,
    val explains: String? = null,
    val coverUrl: String? = null,
    val questionNum: Int = 0,
    val lastDate: Long = 0
)
