/*
 * Menu item flags, where toggleState and isSupport can change and isSupport starts false.
 */
package com.zenvolix.bestlink.entity

data class FSeriesFunction(
    val name: Int,
    val hasToggle: Boolean,
    var toggleState: Boolean,
    val hasSubMenu: Boolean,
    var isSupport: Boolean = false
)
