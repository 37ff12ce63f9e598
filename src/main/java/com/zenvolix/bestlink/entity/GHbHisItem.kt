/*
 * One ghb history entry; Gson maps the JSON keys catedProteinStatus and controlTheTarget onto
 * status and target.
 */
package com.zenvolix.bestlink.entity

import com.zenvolix.bestlink.tools.changeTimeToStamp
import com.google.gson.annotations.SerializedName

data class GHbHisItem(
    val duid: String,
    @SerializedName("catedProteinStatus")
    val status: Int,
    @SerializedName("controlTheTarget")
    val target: Double?,
    val ghb: Double,
    val recordTime: String,
    val formatRecordTime: String,
    val feedBack: String?,
) {

    /**
     * Not stored: each read parses recordTime again through changeTimeToStamp with the yyyy-MM-dd
     * HH:mm pattern.
     */
    val recordTimeInMillis: Long
        get() = changeTimeToStamp(recordTime, "yyyy-MM-dd HH:mm")

}
