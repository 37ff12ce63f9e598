/*
 * One about-app list row: id, name string resource, info text, showExtraInfo flag.
 */
package com.zenvolix.bestlink.entity

import androidx.annotation.StringRes

data class AboutAppEntrance(val id: Int, @StringRes val name: Int, val info: String, val showExtraInfo: Boolean)
