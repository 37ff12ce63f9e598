/*
 * One track point within a day's footprint, with coordinates, radius, place names and timestamps;
 * among the place names only pro and city are non-null.
 */
package com.zenvolix.bestlink.entity

data class FootPrintList(
    val uploadTime: Long,//上传时间戳
    val recordTime: Long,//记录时间戳
    val startTime: String?,// 开始时间
    val dist: String?,// 市辖区/县
    val lat: Double,
    val lon: Double,
    val measureMode: Int, //运动模型
    val pro: String,
    val city: String,
    val radius: Int,
    val street: String?,//街道名称
    val tag: Int,
    val endTime: String?,//结束时间
    val pid: String?,//所属省份
)
