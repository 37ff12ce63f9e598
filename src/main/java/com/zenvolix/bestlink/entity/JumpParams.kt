package com.zenvolix.bestlink.entity

/**
 * Where a card leads: a questionnaire pid, a web page (url, title) or an app module name.
 */
data class JumpParams(
    val questionnaire: Long = 0,
    val url: String? = null,
    val title: String? = null,
    val appModule: String? = null
)
