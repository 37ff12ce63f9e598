package com.zenvolix.bestlink.entity

/**
 * SIM card state of a 4G watch; status 1 with data "未激活" means not yet activated.
 */
data class CardActiveStatus(val status: Int = 0, val data: String? = null)
