/*
 * One ECG index row: a title, an integer value and its unit text.
 */
package com.zenvolix.bestlink.entity

data class HeartEcgIndex(val title: String, val value: Int, val unitText: String)
