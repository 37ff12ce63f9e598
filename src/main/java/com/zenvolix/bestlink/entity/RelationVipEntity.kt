package com.zenvolix.bestlink.entity

/**
 * A family member's membership: vipState 0 none, 1 active until effectiveDate, 2 expired.
 */
data class RelationVipEntity(
    val uid: String = "",
    val userName: String? = null,
    val nickName: String? = null,
    val relation: String? = null,
    val avatar: String? = null,
    val vipState: Int = 0,
    val vipType: Int? = null,
    val effectiveDate: Long? = null
)
