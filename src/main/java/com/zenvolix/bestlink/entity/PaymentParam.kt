/*
 * Immutable bundle of two string identifiers, an integer type and a Double price.
 */
package com.zenvolix.bestlink.entity

data class PaymentParam(
    val uid: String,
    val paymentUid: String,
    val type: Int,
    val price: Double
)
