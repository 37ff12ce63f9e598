package com.zenvolix.bestlink.entity

/**
 * 心血管疾病风险评估结果
 * @property createTime String
 * @property createUserUid String
 * @property heartAge Int
 * @property interventionChange Double
 * @property interveneType String
 * @property interveneTypeList List<Int>?
 * @property noDiseaseYears Double
 * @property pid Long
 * @property tenYearNoDeath Double
 * @property uid String
 * @property version Int
 */
data class CVDResult(
    val interventionChange: Double,
    val interveneTypeList: List<Int>?,
    val pid: Long,
    val version: Int,
    val createUserUid: String,
    val uid: String,
    val tenYearNoDeath: Double,
    val heartAge: Int,
    val noDiseaseYears: Double,
    val interveneType: String,
    val createTime: String,
    val advice:String?,
    val time:Long,
)
