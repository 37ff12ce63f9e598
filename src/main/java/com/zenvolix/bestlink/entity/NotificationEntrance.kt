package com.zenvolix.bestlink.entity

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * A message category row showing its latest message, time and unread count.
 */
data class NotificationEntrance(
    val id: Int,
    @StringRes val name: Int,
    @DrawableRes val icon: Int,
    var content: String?,
    var time: String? = null,
    var unReadNum: Int = 0
)
