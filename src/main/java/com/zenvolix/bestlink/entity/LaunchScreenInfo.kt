package com.zenvolix.bestlink.entity

/** The splash picture, where a tap on it leads, and how many seconds it shows. */
data class LaunchScreenInfo(val pictureUrl: String? = null, val link: String? = null, val showDuration: Int? = null)
