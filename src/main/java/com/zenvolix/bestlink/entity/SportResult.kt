package com.zenvolix.bestlink.entity

/**
 * The verdict on a sport: the recommended and the reached intensity grade (VERY_LOW_GRADE ..
 * VERY_HIGH_GRADE) and advice.
 */
data class SportResult(
    val targetIntensityGradeName: String? = null,
    val factIntensityGrade: String? = null,
    val sportResultAdvice: String? = null
)
