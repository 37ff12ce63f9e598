package com.zenvolix.bestlink.entity

/**
 * A message box card; jumpType says where params lead (1 questionnaire, 3 app module, 4 web
 * page, 0 nowhere).
 */
data class DynamicCardInfo(
    val iconImg: String? = null,
    val bgImg: String? = null,
    val title: String? = null,
    val subTitle: String? = null,
    val jumpType: Int = 0,
    val params: JumpParams? = null
)
