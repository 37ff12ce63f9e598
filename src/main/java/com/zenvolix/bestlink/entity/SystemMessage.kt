package com.zenvolix.bestlink.entity

/**
 * A system notification; readState 0 unread, 1 read. skipParam is the push content it opens.
 */
data class SystemMessage(
    val pid: Long = 0,
    val duid: String? = null,
    val icon: String? = null,
    val title: String? = null,
    val content: String? = null,
    val createTime: String? = null,
    val unReadNum: Int = 0,
    var readState: Int = 0,
    val skipParam: String? = null
)
