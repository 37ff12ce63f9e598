/*
 * Gson maps capitalised JSON keys to two counts and a nullable location list.
 */
package com.zenvolix.bestlink.entity

import com.google.gson.annotations.SerializedName

/**
 * Deprecated with the message FootPrintList.
 */
@Deprecated(message = "FootPrintList")
data class FSeriesFootPrint(
    @SerializedName("CityNum")
    val cityNum: Int,
    @SerializedName("PosNum")
    val posNum: Int,
    @SerializedName("Pos")
    val pos: MutableList<FSeriesFootPrintLoc>?
)
