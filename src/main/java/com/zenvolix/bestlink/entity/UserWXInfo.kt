/*
 * Holds user account fields, where only openId and register cannot be null.
 */
package com.zenvolix.bestlink.entity

data class UserWXInfo(
    val avatar: String?,
    val nickName: String?,
    val openId: String,
    val register: Boolean,
    val sessionKey: String?
)
