/*
 * Gson maps the keys "psl" and "pnl" to comma-separated phone and name lists, which are paired
 * into contacts by position.
 */
package com.zenvolix.bestlink.entity

import com.google.gson.annotations.SerializedName

data class FSeriesContactSetting(@SerializedName("psl")
                                 var phones:String?,
                                 @SerializedName("pnl")
                                 var names:String?) {

    /**
     * Returns empty unless both lists are non-empty; the phones set the count, so "111,222" with
     * "A" yields (A,111) and (null,222).
     */
    fun toList():List<FSeriesContact> {
        if (phones.isNullOrEmpty() || names.isNullOrEmpty())
            return mutableListOf()
        val parts = phones?.split(",")
        val partsName = names?.split(",")
        return if (parts.isNullOrEmpty())
            mutableListOf()
        else
            parts.mapIndexed { index, s ->
                FSeriesContact(partsName?.getOrNull(index),s)
            }.toMutableList()
    }
}
