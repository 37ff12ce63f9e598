/*
 * Holds one function-list row: a string-resource label, optional toggle state, a sub-page flag and
 * a mutable support flag.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import androidx.annotation.StringRes

data class FFunctionChildItem(
    val id: Long,
    @StringRes val name: Int,
    val hasToggle: Boolean,
    var toggleState: Boolean = false,
    val hasSubMenu: Boolean,//包含下级页面
    var isSupport: Boolean = true
)
