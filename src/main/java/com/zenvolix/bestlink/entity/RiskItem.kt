/*
 * A key-value pair of optional strings, both null by default.
 */
package com.zenvolix.bestlink.entity

data class RiskItem(
    val key: String? = null,
    val value: String? = null
)
