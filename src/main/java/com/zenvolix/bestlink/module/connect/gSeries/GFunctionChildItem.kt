/*
 * Describes one function entry; its toggle state, extra info and support flag (default false) can
 * change in place.
 */
package com.zenvolix.bestlink.module.connect.gSeries

data class GFunctionChildItem(
    val id : Long,
    val name : Int,
    val hasToggle : Boolean,
    var toggleState : Boolean,
    val hasSubMenu : Boolean,
    var extraInfo : String,   // 额外信息
    var isSupport : Boolean = false,

    )
