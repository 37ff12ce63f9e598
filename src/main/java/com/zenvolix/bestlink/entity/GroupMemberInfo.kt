/*
 * A chat group member's name and avatar, both nullable and null by default.
 */
package com.zenvolix.bestlink.entity

data class GroupMemberInfo(val userName: String? = null, val avatar: String? = null)
