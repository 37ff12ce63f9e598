/*
 * One health document type: id plus image drawable, title and description string resources.
 */
package com.zenvolix.bestlink.entity

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

data class HealthDocTypeEntity(
    val id: Int,
    @DrawableRes val imageId: Int,
    @StringRes val title: Int,
    @StringRes val description: Int
)
