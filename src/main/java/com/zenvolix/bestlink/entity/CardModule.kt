package com.zenvolix.bestlink.entity

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.mmkv.UserConfigMMKV

/**
 * A home health card. cardType is one of Heart, BloodPressure, Temperature, SpO2, Sleep, Exercise,
 * BloodSugar; visible 1 shows it, 0 hides it; cardData is null until something was measured.
 */
data class CardModule(
    val cardType: String = "",
    var cardName: String = "",
    var cardSubName: String = "",
    var cardImg: String? = null,
    var cardBg: String? = null,
    var cardData: CardData? = null,
    var visible: Int = 1,
    var orderNum: Int? = null
) {
    /**
     * The latest values. Blood pressure: value1 diastolic, value2 systolic. Sleep: value1 seconds,
     * value2 1 for tonight. Exercise: value1 steps, value2 calories, value3 metres. Blood sugar:
     * value1 the time period (1 fasting, 2 after a meal, 3 before a meal, 4 random), value2 the
     * reading.
     */
    data class CardData(
        val recordTime: Long = 0,
        val value1: Double = 0.0,
        val value2: Double = 0.0,
        val value3: Double = 0.0,
        val analyseData: String? = null,
        val hrListVo: List<MeasureValue>? = null,
        val bpListVo: List<MeasureValue>? = null,
        val spo2hListVo: List<MeasureValue>? = null,
        val sleepListVo: List<BasicSleep>? = null,
        val sportStatisticVo: SportStatisticVo? = null
    ) {
        /** Names the blood sugar time period. */
        val bsTypeStringRes: Int
            get() = when (value1.toInt()) {
                1 -> R.string.fasting
                2 -> R.string.postprandial
                3 -> R.string.before_meal
                else -> R.string.random
            }

        /** The normal range of that time period and the reading: (low, high, reading). */
        val bsDataByType: Triple<Number, Number, Number>
            get() = UserConfigMMKV.run {
                when (value1.toInt()) {
                    1 -> Triple(minFastingBs, maxFastingBs, value2)
                    2 -> Triple(minPostprandialBs, maxPostprandialBs, value2)
                    3 -> Triple(minBeforeMealBs, maxBeforeMealBs, value2)
                    else -> Triple(minRandomBs, maxRandomBs, value2)
                }
            }
    }

    /** Today's exercise: duration in minutes, steps and the step goal. */
    data class SportStatisticVo(val totalDuration: Double = 0.0, val totalStep: Double = 0.0, val targetStep: Double = 0.0)
}
