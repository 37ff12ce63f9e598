/*
 * One page of blood-lipid readings with the total, current page and page count.
 */
package com.zenvolix.bestlink.entity

data class BloodFatsSummary(
    val total:Int,
    val current:Int,
    val pages:Int,
    val records:List<BloodFatsItem>
)
