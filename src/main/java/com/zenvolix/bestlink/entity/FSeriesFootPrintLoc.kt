/*
 * Gson maps the City and Detail keys to a nullable city name and stop list.
 */
package com.zenvolix.bestlink.entity

import com.google.gson.annotations.SerializedName

@Deprecated(message = "FootPrintList")
data class FSeriesFootPrintLoc(
    @SerializedName("City")
    val city: String?, @SerializedName("Detail")
    val detail: List<FSeriesFootPrintDetail>?
)
