package com.zenvolix.bestlink.entity

data class SportPack(val valueList: MutableList<Sport>? = null, val summary: SportStatistics? = null)
