// Stands in for MPAndroidChart's value formatters (com.github.mikephil.charting.formatter): axis label text.
package com.github.mikephil.charting.formatter

abstract class ValueFormatter {
    open fun getFormattedValue(value: Float): String = value.toString()
}

/** Labels index i with values[i]; other values get no label. */
open class IndexAxisValueFormatter(private val values: Array<String> = emptyArray()) : ValueFormatter() {
    override fun getFormattedValue(value: Float): String {
        val index = Math.round(value)
        return if (index != value.toInt()) "" else values.getOrNull(index) ?: ""
    }
}
