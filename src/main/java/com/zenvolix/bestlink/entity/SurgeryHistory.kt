package com.zenvolix.bestlink.entity

/** Past operations: from the catalogue, and typed in. */
data class SurgeryHistory(val operations: List<SurgeryItem>? = null, val otherOperations: List<String>? = null)
