package com.zenvolix.bestlink.entity

/** The time and value a sport curve shows when its entry is picked. */
data class SportDiagramTouchPoint(val time: String, val value: String)
