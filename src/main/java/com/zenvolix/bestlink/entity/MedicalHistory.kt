package com.zenvolix.bestlink.entity

/** Past diseases: from the catalogue, and typed in. */
data class MedicalHistory(val diseases: List<MedicalItem>? = null, val otherDiseases: List<String>? = null)
