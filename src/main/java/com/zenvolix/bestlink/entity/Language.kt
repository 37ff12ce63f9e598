package com.zenvolix.bestlink.entity

import androidx.annotation.StringRes

/**
 * id is the stored language setting: -1 follows the system.
 */
data class Language(val id: Int, @StringRes val name: Int)
