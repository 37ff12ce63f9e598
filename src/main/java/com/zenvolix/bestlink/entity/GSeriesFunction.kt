/*
 * Function entry with an Int name, toggle and submenu flags, and extra text; isSupport defaults to
 * false.
 */
package com.zenvolix.bestlink.entity

data class GSeriesFunction(
    val name: Int,
    val hasToggle: Boolean,
    var toggleState: Boolean,
    val hasSubMenu: Boolean,
    var extraInfo: String,
    var isSupport: Boolean = false
)
