package com.zenvolix.bestlink.entity

/** A disease of the catalogue. */
data class MedicalItem(val name: String = "", val duid: String = "")
