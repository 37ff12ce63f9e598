/*
 * Groups FFunctionChildItem rows under a string-resource heading in a mutable list.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import androidx.annotation.StringRes

data class FFunctionGroupItem(
    val id: Long,
    @StringRes val groupName: Int,
    val children: MutableList<FFunctionChildItem>
)
