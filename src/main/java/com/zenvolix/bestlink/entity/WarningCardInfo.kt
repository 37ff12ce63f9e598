/*
 * Mutable health-risk warning card record; every field defaults to null, so it can be built with
 * no arguments.
 */
package com.zenvolix.bestlink.entity

data class WarningCardInfo(
    var healthStatus: String? = null,
    var riskAssessmentDate: String? = null,
    var riskInterpret: String? = null,
    var riskList: List<String>? = null,
    var uid: String? = null,
    var messageBoxVo: DynamicCardInfo? = null
)
