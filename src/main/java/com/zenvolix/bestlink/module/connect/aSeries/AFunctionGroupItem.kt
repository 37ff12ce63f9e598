/*
 * Groups function entries under an Int group name in a mutable list.
 */
package com.zenvolix.bestlink.module.connect.aSeries

data class AFunctionGroupItem(
    val id: Long,
    val groupName: Int,
    val children: MutableList<AFunctionChildItem>
)
