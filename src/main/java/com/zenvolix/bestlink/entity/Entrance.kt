package com.zenvolix.bestlink.entity

import androidx.annotation.StringRes

/**
 * A plain list row: desc is its editable value text (e.g. a fence's name or range).
 */
data class Entrance(val id: Int, @StringRes val name: Int, val icon: Int, var desc: String)
