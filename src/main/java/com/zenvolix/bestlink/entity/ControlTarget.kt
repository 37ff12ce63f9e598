package com.zenvolix.bestlink.entity

/**
 * A health control goal; for type "bp" targetData is "systolic/diastolic", e.g. "130/80".
 */
data class ControlTarget(
    val type: String? = null,
    val name: String? = null,
    val targetData: String? = null,
    val targetDataUnit: String? = null
)
