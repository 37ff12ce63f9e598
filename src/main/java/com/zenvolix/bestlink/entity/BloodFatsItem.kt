/*
 * One blood-lipid reading; Gson reads JSON keys question2, question3 and question4 into the total,
 * LDL and HDL values.
 */
package com.zenvolix.bestlink.entity

import com.google.gson.annotations.SerializedName

data class BloodFatsItem(
    @SerializedName("question2")
    val totalValue:String,
    @SerializedName("question3")
    val ldlValue:String,
    @SerializedName("question4")
    val hdlValue:String,
    val recordTime:Long,
    val duid:String
)
