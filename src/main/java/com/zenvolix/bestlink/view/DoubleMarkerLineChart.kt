package com.zenvolix.bestlink.view

import android.content.Context
import android.util.AttributeSet
import com.github.mikephil.charting.charts.LineChart

/**
 * The daily blood-pressure line chart (systolic and diastolic sets). Callers use it as a plain
 * LineChart; the markers of both sets are the chart library's to draw.
 */
class DoubleMarkerLineChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LineChart(context, attrs)
