package com.zenvolix.bestlink.entity

/**
 * 体型结果
 * @property age Int
 * @property bmi Int
 * @property sex Int
 * @property shapePath String?
 * @property uid
 */
data class BodyShape(
    val age: Int,
    val bmi: Int,
    val sex: Int,
    val shapePath: String?,
    val uid: String,

    )
