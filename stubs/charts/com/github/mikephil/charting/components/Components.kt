// Stands in for MPAndroidChart's chart components (com.github.mikephil.charting.components): the description, legend,
// axes and limit-line settings a chart keeps.
package com.github.mikephil.charting.components

import android.graphics.Color
import com.github.mikephil.charting.formatter.ValueFormatter

abstract class ComponentBase {
    var isEnabled = true
    var textSize = 10f
    var textColor = Color.BLACK
    var yOffset = 5f
}

/**
 * This stub keeps no text, whereas MPAndroidChart's Description has setText for the text drawn in
 * a corner of the chart.
 */
class Description : ComponentBase()

class Legend : ComponentBase() {
    enum class LegendVerticalAlignment { TOP, CENTER, BOTTOM }
    enum class LegendHorizontalAlignment { LEFT, CENTER, RIGHT }
    enum class LegendOrientation { HORIZONTAL, VERTICAL }
    enum class LegendForm { NONE, EMPTY, DEFAULT, SQUARE, CIRCLE, LINE }

    var verticalAlignment = LegendVerticalAlignment.BOTTOM
    var horizontalAlignment = LegendHorizontalAlignment.LEFT
    var orientation = LegendOrientation.HORIZONTAL
    var form = LegendForm.SQUARE
    var formSize = 8f
    var isWordWrapEnabled = false
    var xEntrySpace = 6f
    var yEntrySpace = 0f
    private var drawInside = false

    fun setDrawInside(enabled: Boolean) { drawInside = enabled }
}

/** A line across the chart at a value of its axis. */
class LimitLine(val limit: Float) : ComponentBase() {
    var lineColor = Color.rgb(237, 91, 91)
}

abstract class AxisBase : ComponentBase() {
    var axisMinimum = 0f
    var axisMaximum = 0f
    var granularity = 1f
    var valueFormatter: ValueFormatter? = null
    val limitLines = ArrayList<LimitLine>()
    private var drawGridLines = true
    private var drawLabels = true

    fun setDrawGridLines(enabled: Boolean) { drawGridLines = enabled }
    fun setDrawLabels(enabled: Boolean) { drawLabels = enabled }
    fun addLimitLine(line: LimitLine) { limitLines += line }
    fun removeAllLimitLines() = limitLines.clear()
}

class XAxis : AxisBase() {
    enum class XAxisPosition { TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE }

    var position = XAxisPosition.TOP
}

class YAxis : AxisBase()
