package com.zenvolix.bestlink.entity

/**
 * content is HTML.
 */
data class Agreement(val content: String? = null)
