/*
 * Holds GHb summary statistics parsed by Gson: high, low and normal counts, the extremes with
 * their status codes, and a list read from the JSON key catedHemogVoList.
 */
package com.zenvolix.bestlink.entity

import com.google.gson.annotations.SerializedName

data class GHbStatistics(
    @SerializedName("catedHemogVoList")
    val gHbList: List<GHbHisItem>,
    val highQuantity: Int,
    val highestGhb: Double,
    val highestGhbStatus: Int,
    val lowQuantity: Int,
    val lowestGhb: Double,
    val lowestGhbStatus: Int,
    val normalQuantity: Int,
)
