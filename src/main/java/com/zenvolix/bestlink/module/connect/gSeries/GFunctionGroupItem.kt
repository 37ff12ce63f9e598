/*
 * Bundles function child entries under one id and integer group name, as a read-only list.
 */
package com.zenvolix.bestlink.module.connect.gSeries

data class GFunctionGroupItem(
    val id : Long,
    val groupName : Int,
    val children : List<GFunctionChildItem>
)
