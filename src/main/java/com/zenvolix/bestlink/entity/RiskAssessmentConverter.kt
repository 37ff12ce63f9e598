/*
 * Room type converters between a RiskAssessment column and a JSON string; null maps to null in
 * both directions.
 */
package com.zenvolix.bestlink.entity

import androidx.room.TypeConverter
import com.jstudio.jkit.JsonKit

class RiskAssessmentConverter {
    @TypeConverter
    fun getRiskAssessmentVo(json: String?): RiskAssessment? {
        if (json == null) return null
        // Any parse failure yields null instead of throwing, so a bad stored value reads back as
        // no assessment.
        return try {
            JsonKit.getInstance().fromJson(json, RiskAssessment::class.java)
        } catch (e: Exception){
            null
        }
    }

    @TypeConverter
    fun storeRiskAssessment(risk: RiskAssessment?): String? {
        if (risk == null) return null

        return JsonKit.parseToJson(risk)
    }
}
