/*
 * Holds one function entry: an Int name, toggle presence and mutable state, submenu flag, extra
 * text and support flag.
 */
package com.zenvolix.bestlink.module.connect.aSeries

data class AFunctionChildItem(
    val id: Long,
    val name: Int,
    val hasToggle: Boolean,
    var toggleState: Boolean,
    val hasSubMenu: Boolean,
    var extraInfo: String,
    var isSupport: Boolean = false,
)
