package com.zenvolix.bestlink.entity

import com.github.mikephil.charting.data.Entry

/**
 * One curve of a sport's detail (e.g. heart rate or pace) with the value and time picked on it;
 * each entry carries a SportDiagramTouchPoint.
 */
data class SportDiagram(
    val dataName: String,
    val currentUnit: String,
    var currentValue: String,
    var currentTime: String,
    val lineData: List<Entry>
)
