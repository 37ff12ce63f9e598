/*
 * One day's VO2 max summary. Gson fills copyWriting from the JSON key "copywriting".
 */
package com.zenvolix.bestlink.entity

import com.google.gson.annotations.SerializedName

data class VO2MaxDayItem(
    val recordTime: Long, val minValue: Int, val avgValue: Double,@SerializedName("copywriting") val copyWriting:String
)
