/*
 * Pairs a string resource title with a drawable resource, both reassignable.
 */
package com.zenvolix.bestlink.entity

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

data class FSeriesProfileSetting(
    @StringRes
    var titleRes: Int,
    @DrawableRes
    var profile: Int
)
