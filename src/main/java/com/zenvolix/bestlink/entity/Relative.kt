package com.zenvolix.bestlink.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters

/**
 * A family member in the local Relative table. An empty familyUserId marks the "add relative"
 * entry; riskList names the member's current risks.
 * Fields are var because Room fills the row through the no-arg constructor and setters.
 */
@Entity
@TypeConverters(RiskListConverter::class)
data class Relative(
    @PrimaryKey var familyUserId: String = "",
    var nickName: String? = null,
    var relation: String? = null,
    var avatar: String? = null,
    var riskList: MutableList<String>? = null
)
