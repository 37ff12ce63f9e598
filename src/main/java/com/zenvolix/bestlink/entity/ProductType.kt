/*
 * A fixed set of watch product families, each pairing a numeric device type code with a product
 * string.
 */
package com.zenvolix.bestlink.entity

sealed class ProductType(
    val deviceTypeCode: Int,
    val product: String
) {
    /**
     * G系手表
     */
    object GSeries : ProductType(100, "bestlink-g")

    /**
     * S系手表
     */
    object SSeries : ProductType(200, "bestlink-s")

    /**
     * F系手表
     */
    object FSeries : ProductType(300, "bestlink-f")

    /**
     * A系手表
     */
    object ASeries : ProductType(400, "bestlink-a")

    /**
     * Its product string does not follow the bestlink- prefix the others use.
     */
    object KSeries : ProductType(800, "k9l")
}
