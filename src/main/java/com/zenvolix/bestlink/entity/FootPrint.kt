package com.zenvolix.bestlink.entity

/**
 * 轨迹
 *
 * @param uid 用户id
 * @param valueList 每天的轨迹列表
 * @param date 轨迹date
 */
data class FootPrint(
    val uid: String,
    val date: String,
    val valueList: List<FootPrintList>
)
