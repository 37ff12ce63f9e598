/*
 * Describes one function row; by default it has no toggle, opens a submenu and is supported.
 */
package com.zenvolix.bestlink.module.connect.kSeries

import androidx.annotation.StringRes

data class KFunctionChildItem constructor(
    val id: Long, @StringRes val name: Int, val hasToggle: Boolean = false,
    var toggleState: Boolean = false, val hasSubMenu: Boolean = true, var isSupport: Boolean = true
)
