/*
 * Immutable menu entry whose name is an Int; labelContent defaults to null when omitted.
 */
package com.zenvolix.bestlink.entity

data class PersonalInfoEntrance(
    val id: Int, val name: Int, val labelContent: String?=null, val hasSubMenu: Boolean
)
