package com.zenvolix.bestlink.entity

/**
 * 设置页面的入口
 */
data class SettingEntrance(
    val id: Int,
    // 入口图标
    val icon: Int,
    // 入口名
    val name: Int,
    // 右侧文案
    var info: String,
)
