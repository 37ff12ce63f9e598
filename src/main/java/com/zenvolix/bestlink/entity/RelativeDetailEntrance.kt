package com.zenvolix.bestlink.entity

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

data class RelativeDetailEntrance(
    @DrawableRes val icon: Int,
    @StringRes val name: Int,
    var extraInfo: String?,
    val hasToggle: Boolean,
    var toggleState: Boolean,
    val hasSubMenu: Boolean,
    var enable: Boolean
)
