/*
 * Pairs an achieved sport duration with its target duration, both as Ints.
 */
package com.zenvolix.bestlink.entity

data class SportTargetDuration(val sportDuration:Int,val targetDuration:Int)
