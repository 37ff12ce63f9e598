/*
 * Puts a string-resource title and a mutable list of function rows under one id.
 */
package com.zenvolix.bestlink.module.connect.kSeries

import androidx.annotation.StringRes

data class KFunctionGroupItem constructor(
    val id: Long,
    @StringRes val groupName: Int,
    val children: MutableList<KFunctionChildItem>
)
