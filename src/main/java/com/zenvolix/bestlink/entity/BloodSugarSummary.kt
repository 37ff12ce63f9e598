/*
 * Groups blood sugar readings by measurement kind with goal texts, a recent reading list, a result
 * text and lastTime.
 */
package com.zenvolix.bestlink.entity

data class BloodSugarSummary(
    val afterBs: BloodSugar?,
    val afterGoal: String?,
    val fastBs: BloodSugar?,
    val fastGoal: String?,
    val frontBs: BloodSugar?,
    val last30BloodSugars: List<BloodSugar>?,
    val lastTime: Long,
    val randomBs: BloodSugar?,
    val result: String?
)
