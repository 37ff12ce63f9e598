/*
 * Room type converters that store a list of strings as a JSON array string and read it back.
 */
package com.zenvolix.bestlink.entity

import androidx.room.TypeConverter
import com.google.gson.JsonParser
import com.jstudio.jkit.JsonKit

class RiskListConverter {
    @TypeConverter
    fun getRiskList(json: String?): MutableList<String>? {
        if (json == null) return null

        return try {
            // Each array element goes through JsonKit to a String; text that is malformed or not
            // an array throws and ends as null.
            JsonParser.parseString(json).asJsonArray.run {
                mutableListOf<String>().apply {
                    this@run.forEach {
                        add(JsonKit.getInstance().fromJson(it, String::class.java))
                    }
                }
            }
        } catch (e: Exception){
            null
        }
    }

    @TypeConverter
    fun storeRiskList(riskList: MutableList<String>?): String? {
        // An empty list is stored as null, so it reads back as null, not as an empty list.
        if (riskList.isNullOrEmpty()) return null

        return JsonKit.parseToJson(riskList)
    }
}
