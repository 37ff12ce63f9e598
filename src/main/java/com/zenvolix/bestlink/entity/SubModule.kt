package com.zenvolix.bestlink.entity

/**
 * A measure box item of a category screen: what it is (itemDict) and its latest data (null when
 * nothing was measured).
 */
data class SubModule(val itemDict: ItemDict = ItemDict(), val itemData: ItemData? = null) {
    /** itemType is e.g. heart_rate, bp_sbp, sleep, sport_step, heart_ppg. */
    data class ItemDict(val itemType: String = "", val itemImg: String? = null, val itemName: String? = null)

    /**
     * numberValue is the reading (seconds for sleep and sport duration); numberValue2 is the step
     * goal for sport_step and 1 for tonight's sleep.
     */
    data class ItemData(
        val numberValue: Double = 0.0,
        val numberValue2: Double = 0.0,
        val textValue: String? = null,
        val analyseValue: String? = null,
        val recordTime: Long = 0,
        val hrListVo: List<MeasureValue>? = null,
        val bpListVo: List<MeasureValue>? = null,
        val sleepListVo: List<BasicSleep>? = null,
        val ppgSummary: List<HeartRateStatisticsVo>? = null
    )
}
