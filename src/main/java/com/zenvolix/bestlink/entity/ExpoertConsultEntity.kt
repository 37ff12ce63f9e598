/*
 * Integer codes for consult message types and the sender or receiver side.
 */
package com.zenvolix.bestlink.entity

const val TYPE_TEXT = 1
const val TYPE_PHOTO = 2
const val TYPE_SUGGEST = 3

const val SENDER = 1
const val RECEIVER = 2
