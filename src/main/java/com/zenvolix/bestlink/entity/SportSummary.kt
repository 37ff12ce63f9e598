/*
 * Holds icon, title and unit as Ints; only value can change after construction.
 */
package com.zenvolix.bestlink.entity

data class SportSummary(val icon:Int,val title:Int,var value:String,val unit:Int)
