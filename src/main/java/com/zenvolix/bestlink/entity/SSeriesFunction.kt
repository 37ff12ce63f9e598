package com.zenvolix.bestlink.entity

/**
 * name is an Int, not text; only toggleState and extraInfo can change.
 */
data class SSeriesFunction(
    // 功能名
    val name: Int,
    // 是否有主开关
    val hasToggle: Boolean,
    // 主开关当前状态
    var toggleState: Boolean,
    // 是否是二级菜单
    val hasSubMenu: Boolean,
    // 额外参数
    var extraInfo: String
)
