package com.zenvolix.bestlink.entity

/**
 * Alert switches (1 = on) and thresholds from /user/config/query. It travels whole in a Bundle, and
 * each threshold alone as the Int or Double its setting screen reads.
 */
data class AlertConfig(
    val heartSwitch: Int? = null,
    val twSwitch: Int? = null,
    val spo2Switch: Int? = null,
    val bpSwitch: Int? = null,
    val fenceSwitch: Int? = null,
    val fallDown: Int? = null,
    val sportSwitch: Int = 0,
    val heartMax: Int? = null,
    val heartMin: Int? = null,
    val twMax: Double? = null,
    val twMin: Double? = null,
    val spo2Min: Double? = null,
    val sbpMax: Int? = null
) : JsonParcelable() {
    companion object {
        @JvmField
        val CREATOR = jsonCreator<AlertConfig>()
    }
}
