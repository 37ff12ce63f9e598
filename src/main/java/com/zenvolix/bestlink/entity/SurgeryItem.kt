package com.zenvolix.bestlink.entity

/** An operation of the catalogue. */
data class SurgeryItem(val name: String = "", val duid: String = "")
