package com.zenvolix.bestlink.entity

/** The chat group of a 4G watch; isTop 1 when pinned. */
data class ChatGroup(
    val groupId: String? = null,
    var name: String = "",
    var isTop: Int = 0,
    val peopleNum: Int = 0,
    val imei: String? = null,
    val deviceModel: String? = null,
    val product: String? = null
)
