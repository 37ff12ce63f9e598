/*
 * Turns numeric intervention factor ids into display-ready cardiovascular risk factors. Each
 * factor pairs its id with a fixed key, a name and a description resolved through forString from
 * string resources, and a drawable icon. The companion's genRiskList is the only builder shown; it
 * filters the ids, then maps each kept id through one branch of a when.
 */
package com.zenvolix.bestlink.entity

import androidx.annotation.DrawableRes
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.tools.forString

/**
 * 可干预的危险因素（心血管疾病）
 * @property factorName String
 * @property iconRes Int
 * @property id Int
 * @property key String
 * @property factorDesc String
 */
data class CVDRiskFactor(
    val id:Int,
    val key:String,
    val factorName:String,
    val factorDesc:String,
    @DrawableRes
    val iconRes:Int
){
    companion object{
        /**
         * Keeps the input order and any duplicate ids, producing one factor per kept id.
         */
        fun genRiskList(factorIdList:List<Int>?):List<CVDRiskFactor>?{
            // Null input gives null rather than an empty list.
            if (factorIdList==null)return null
            // Ids outside 1..9 are dropped, so [3, 0, 9, 3] is mapped as 3, 9, 3.
            return factorIdList.filter {
                it in 1..9
            }.map {
                // Each id selects one key, name, description and icon, and the id itself is stored
                // unchanged.
                when(it){
                    1->{
                        //戒烟
                        CVDRiskFactor(it,"smoking", forString(R.string.quit_smoking),forString(R.string.quit_smoking_desc), R.mipmap.ic_cvd_smoke)
                    }
                    2->{
                        //控制胆固醇
                        CVDRiskFactor(it,"cholesterol", forString(R.string.control_cholesterol),forString(R.string.cholesterol_desc), R.mipmap.ic_cvd_cholesterol)
                    }
                    3->{
                        //控制血压
                        CVDRiskFactor(it,"sbp", forString(R.string.control_bp),forString(R.string.control_bp_desc), R.mipmap.ic_cvd_blood_pressure)
                    }
                    4->{
                        //控制体重
                        CVDRiskFactor(it,"weight", forString(R.string.control_weight),forString(R.string.control_weight_desc), R.mipmap.ic_cvd_weight)
                    }
                    5->{
                        //治疗富贵病
                        CVDRiskFactor(it,"affluence", forString(R.string.enrich),forString(R.string.enrich_desc), R.mipmap.ic_cvd_money)
                    }
                    6->{
                        //治疗糖尿病
                        CVDRiskFactor(it,"diabetic", forString(R.string.cure_diabetes),forString(R.string.cure_diabetes_desc), R.mipmap.ic_cvd_diabetes)
                    }
                    7->{
                        //治疗肾病
                        CVDRiskFactor(it,"chronicNephropathy", forString(R.string.cure_kidney),forString(R.string.cure_kidney_desc), R.mipmap.ic_cvd_kidney)
                    }
                    // After this branch only 9 can remain, because the filter removed every other
                    // id, so the else branch stands for 9.
                    8->{
                        //治疗心脏病
                        CVDRiskFactor(it,"atrialFibrillation", forString(R.string.cure_heart),forString(R.string.cure_heart_desc), R.mipmap.ic_cvd_heart)
                    }
                    else->{
                        //治疗骨骼病
                        CVDRiskFactor(it,"rheumatoidArthritis", forString(R.string.cure_skeletal),forString(R.string.cure_skeletal_desc), R.mipmap.ic_cvd_skeletal)
                    }

                }
            } as? ArrayList<CVDRiskFactor>

        }
    }
}
